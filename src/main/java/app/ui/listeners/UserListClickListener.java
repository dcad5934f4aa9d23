/*
 * Closes the navigation drawer by broadcast, then opens the user list screen with EXTRA_TYPE set
 * to 2.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class UserListClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public UserListClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        Intent intent = new Intent(menu.context, MyUserListActivity.class);
        intent.putExtra("EXTRA_TYPE", 2);
        // Unlike the about and labs listeners, launch exceptions are not caught here and reach the
        // caller.
        menu.context.startActivity(intent);
    }
}
