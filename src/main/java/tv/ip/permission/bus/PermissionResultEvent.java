/*
 * An immutable event that carries one permission outcome across the bus: a flag that is true when
 * every permission was granted, and the list of permissions that were refused.
 */
package tv.ip.permission.bus;

import java.util.ArrayList;

/**
 * Posted by PermissionActivity when it finishes: grant is true when every permission was granted,
 * otherwise deniedPermissions lists the ones refused.
 */
public class PermissionResultEvent {

    public final boolean grant;
    public final ArrayList<String> deniedPermissions;

    public PermissionResultEvent(boolean grant, ArrayList<String> deniedPermissions) {
        this.grant = grant;
        this.deniedPermissions = deniedPermissions;
    }
}
