/*
 * On click, opens the image options for the adapter's group, using the activity and group id that
 * the member list adapter holds.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupProfileClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.MemberListAdapter group;

    public GroupProfileClickListener(
            MyGroupProfileActivity.MemberListAdapter group
    ) {
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        MyGroupProfileActivity.showImageOptions(
                group.activity,
                group.activity.groupId
        );
    }
}
