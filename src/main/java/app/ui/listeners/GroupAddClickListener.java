/*
 * Click handler on the group member list that asks the adapter's activity to open its user picker,
 * passing 101.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupAddClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.MemberListAdapter host;

    public GroupAddClickListener(MyGroupProfileActivity.MemberListAdapter host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        host.activity.openUserPicker(101);
    }
}
