/*
 * Logout handler. It closes the drawer, blanks the stored device id and password, marks the user
 * logged out, clears app state and location sharing, and saves the current SIP and MAS server
 * addresses to the chat database. It then restarts the app and finishes the hosting activity.
 */
package app.ui.listeners;

import android.app.Activity;
import android.view.View;

import tv.ip.my.activities.ProfileNavigationMenu;
import app.chat.AppContext;
import app.database.ChatDatabase;

public class LogoutClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public LogoutClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        menu.appState.getAccount().setDeviceId("", true);
        menu.appState.getAccount().setDevicePassword("", true);
        menu.appState.setLoggedIn(false);
        AppContext.clearState();
        menu.appState.getAccount().setIsSharingLocation(false, true);
        ChatDatabase.instance.setStringSetting("sip_server", menu.appState.getSipServer());
        ChatDatabase.instance.setStringSetting("mas_server", menu.appState.getMasServer());
        menu.appState.restartApp(menu.getContext());
        // The cast throws when the menu's context is not an Activity, and that exception is
        // ignored.
        try {
            ((Activity) menu.getContext()).finish();
        } catch (Exception ignored) {
        }
    }

}
