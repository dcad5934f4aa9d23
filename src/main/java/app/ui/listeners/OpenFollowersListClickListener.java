/*
 * Closes the profile navigation drawer and opens the user list screen, passing an EXTRA_TYPE value
 * of 0.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class OpenFollowersListClickListener
        implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public OpenFollowersListClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(this.menu);
        Intent followersListActivity = new Intent(this.menu.context, MyUserListActivity.class);
        // The group list listener opens the same activity with 1. This 0 is the only thing that
        // tells the two launches apart.
        followersListActivity.putExtra("EXTRA_TYPE", 0);
        this.menu.context.startActivity(followersListActivity);
    }
}
