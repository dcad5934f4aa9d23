/*
 * On tap, sends the profile navigation menu's close-drawer broadcast and then starts
 * WebAccessActivity from the menu's context, so the drawer closes as the web access screen opens.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.ProfileNavigationMenu;
import tv.ip.my.activities.WebAccessActivity;

public class WebAccessClickListener implements View.OnClickListener {
    
    public final ProfileNavigationMenu menu;
    
    public WebAccessClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }
    
    @Override
    public void onClick(View view) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        Intent intent = new Intent(menu.context, WebAccessActivity.class);
        menu.context.startActivity(intent);
    }
}
