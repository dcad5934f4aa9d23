/*
 * Opens the owning activity's user picker with request code 102. That code must match what the
 * activity expects when the picker returns.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupProfileRequestClickListener implements View.OnClickListener {

    private final MyGroupProfileActivity.MemberListAdapter owner;

    public GroupProfileRequestClickListener(MyGroupProfileActivity.MemberListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.activity.openUserPicker(102);
    }
}
