/*
 * Dialog button handler that, ignoring which button fired, asks the PermissionActivity to request
 * the permissions it was built with. The list is held as a raw ArrayList and passed on unchanged.
 */
package tv.ip.permission;

import android.content.DialogInterface;

import java.util.ArrayList;

import tv.ip.my.activities.PermissionActivity;

public class RationaleClickListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;
    public final ArrayList permissions;

    public RationaleClickListener(PermissionActivity activity, ArrayList permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionActivity permissionActivity = activity;
        ArrayList permissions = this.permissions;
        int requestCode = PermissionActivity.REQ_CODE_PERMISSION_REQUEST;
        permissionActivity.requestNeededPermissions(permissions);
    }
}
