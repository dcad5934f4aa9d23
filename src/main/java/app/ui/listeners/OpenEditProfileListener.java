/*
 * Closes the navigation drawer, then starts the profile screen with EXTRA_EDIT_PROFILE set to
 * true, so it opens for editing.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ProfileActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class OpenEditProfileListener implements View.OnClickListener {
    private final ProfileNavigationMenu menu;

    public OpenEditProfileListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        // The close broadcast is sent before the activity starts, so the drawer does not stay open
        // behind the new screen.
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);

        Intent intent = new Intent(menu.context, ProfileActivity.class);
        intent.putExtra("EXTRA_EDIT_PROFILE", true);
        menu.context.startActivity(intent);
    }
}
