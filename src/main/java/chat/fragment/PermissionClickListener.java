/*
 * Dialog button handler for a call invite. On click it stores the invite's source as the
 * fragment's target user and requests runtime permissions through the fragment. It passes a
 * different fragment value for each branch.
 */
package chat.fragment;

import android.Manifest;
import android.content.DialogInterface;

import app.channel.model.CallInvite;

public class PermissionClickListener implements DialogInterface.OnClickListener {
    public final CallInvite targetInvite;
    public final NotificationListFragment targetFragment;

    public PermissionClickListener(NotificationListFragment notificationListFragment, CallInvite ci) {
        this.targetFragment = notificationListFragment;
        this.targetInvite = ci;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        targetFragment.targetUser = targetInvite.source;

        // callMode 2 asks only for the microphone; any other mode asks for both microphone and
        // camera.
        if(targetInvite.callMode == 2)
        {
            NotificationListFragment.requestPermission(targetFragment, targetFragment.permissionGrantedTrue, new String[]{Manifest.permission.RECORD_AUDIO});
        }
        else
        {
            NotificationListFragment.requestPermission(targetFragment, targetFragment.permissionGrantedFalse, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA});
        }
    }
}
