/*
 * Click handler that closes the profile navigation drawer by broadcast, then opens the about
 * screen from the menu's context.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.AboutActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class AboutClickListener implements View.OnClickListener {

    public final ProfileNavigationMenu menu;

    public AboutClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View v) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        Intent intent = new Intent(menu.context, AboutActivity.class);
        // A failed launch is caught and ignored, so after the drawer closes the tap shows nothing
        // further.
        try {
            menu.context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
