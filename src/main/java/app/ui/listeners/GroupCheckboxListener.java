/*
 * Copies the state of the holder's followers switch into the owning activity's followersEnabled
 * flag each time the switch is clicked. The value is read at click time, so it reflects the state
 * after the toggle.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupCheckboxListener implements View.OnClickListener {

    private final MyGroupProfileActivity.MemberListAdapter owner;
    private final MyGroupProfileActivity.ViewHolder holder;

    public GroupCheckboxListener(MyGroupProfileActivity.MemberListAdapter adapter,
                                 MyGroupProfileActivity.ViewHolder holder) {
        owner = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        owner.activity.followersEnabled = holder.followersSwitch.isChecked();
    }
}
