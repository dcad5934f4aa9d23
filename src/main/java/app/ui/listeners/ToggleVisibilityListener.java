/*
 * Click handler that switches a member row's invite view between visible and gone. Any state other
 * than VISIBLE, including INVISIBLE, becomes VISIBLE. The adapter argument is not stored.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyGroupProfileActivity;

public class ToggleVisibilityListener implements View.OnClickListener {

    public final MyGroupProfileActivity.ViewHolder holder;

    public ToggleVisibilityListener(MyGroupProfileActivity.MemberListAdapter adapter, MyGroupProfileActivity.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.inviteUserView.getVisibility() == View.VISIBLE) {
            holder.inviteUserView.setVisibility(View.GONE);
        } else {
            holder.inviteUserView.setVisibility(View.VISIBLE);
        }
    }

}
