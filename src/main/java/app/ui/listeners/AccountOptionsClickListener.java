/*
 * Click handler for a profile navigation menu entry. It closes the drawer by broadcast, then
 * starts the account options activity from the menu's context.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.AccountOptionsActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class AccountOptionsClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public AccountOptionsClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        Intent intent = new Intent(menu.context, AccountOptionsActivity.class);
        // The drawer close is sent first, so it still goes out if startActivity throws; that
        // exception is swallowed.
        try {
            menu.context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

}
