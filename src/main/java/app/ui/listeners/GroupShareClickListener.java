/*
 * Builds a group invite text from a localized template, shares it through the activity's
 * controller, then closes the group profile screen.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.school.box.R;

public class GroupShareClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.MemberListAdapter host;

    public GroupShareClickListener(MyGroupProfileActivity.MemberListAdapter host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // The invite link is the group_url string followed directly by groupInfo's description,
        // with no separator. That link fills the template's single format slot.
        String groupInviteMessage = String.format(
                host.activity.getString(R.string.group_share_invite_message),
                host.activity.getString(R.string.group_url).concat(host.activity.groupInfo.getDescription())
        );


        host.activity.controller.shareText(host.activity, groupInviteMessage);
        host.activity.finish();
    }
}
