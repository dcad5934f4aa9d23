/*
 * Click handler that asks the user to confirm revoking the group link and stores the shown dialog
 * on the activity. The yes button goes to GroupRevokeListener and cancel goes to
 * GroupDismissListener, both bound to that activity.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.school.box.R;

public class GroupRevokeClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.MemberListAdapter host;

    public GroupRevokeClickListener(MyGroupProfileActivity.MemberListAdapter host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {

        host.activity.alertDialog = new AlertDialog.Builder(host.activity)
                .setMessage(R.string.group_revoke_link_msg)
                .setPositiveButton(R.string.yes, new GroupRevokeListener(host.activity))
                .setNegativeButton(R.string.cancel, new GroupDismissListener(host.activity))
                .show();
    }
}
