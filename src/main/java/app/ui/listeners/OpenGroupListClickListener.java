/*
 * Closes the profile navigation drawer and opens the user list screen, passing an EXTRA_TYPE value
 * of 1.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class OpenGroupListClickListener
        implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public OpenGroupListClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(this.menu);
        Intent groupListActivity = new Intent(this.menu.context, MyUserListActivity.class);
        // The followers listener opens the same activity with 0. This 1 is the only thing that
        // tells the two launches apart.
        groupListActivity.putExtra("EXTRA_TYPE", 1);
        this.menu.context.startActivity(groupListActivity);
    }
}
