/*
 * Defines the callback that receives a permission request's outcome: either every permission was
 * granted, or a list of the permissions that were refused.
 */
package tv.ip.permission;

import java.util.ArrayList;

/**
 * Result of a Permission request: all permissions granted, or the list of those denied.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
