/*
 * Click handler for a profile navigation menu entry. It closes the drawer by broadcast, then has
 * the app state open a section using the menu's context.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.ProfileNavigationMenu;

public class ProfileMenuItemListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public ProfileMenuItemListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        menu.appState.openSection(menu.context);
    }

}
