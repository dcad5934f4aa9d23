/*
 * On tap, sends the profile navigation menu's close-drawer broadcast and then starts
 * MyPrivacySettingsActivity from the menu's context, so the drawer closes as the settings screen
 * opens.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.MyPrivacySettingsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class PrivacySettingsClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public PrivacySettingsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        Intent intent = new Intent(menu.context, MyPrivacySettingsActivity.class);
        menu.context.startActivity(intent);
    }
}
