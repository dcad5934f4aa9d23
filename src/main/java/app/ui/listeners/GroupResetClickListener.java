/*
 * Shows the group profile image options for the adapter's activity, passing null as the second
 * argument.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupResetClickListener implements View.OnClickListener {

    private final MyGroupProfileActivity.MemberListAdapter owner;

    public GroupResetClickListener(MyGroupProfileActivity.MemberListAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onClick(View view) {
        MyGroupProfileActivity.showImageOptions(owner.activity, null);
    }
}
