/*
 * Closes the profile navigation drawer and opens the chat settings screen from the menu's context.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ChatSettingsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class OpenChatSettingsClickListener
        implements View.OnClickListener {
    public final ProfileNavigationMenu menu;

    public OpenChatSettingsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        // The close-drawer broadcast is sent before the new activity starts, so the drawer is
        // already closing when the user returns.
        ProfileNavigationMenu.sendCloseDrawerBroadcast(this.menu);
        Intent settingsActivity = new Intent(this.menu.context, ChatSettingsActivity.class);
        this.menu.context.startActivity(settingsActivity);
    }
}
