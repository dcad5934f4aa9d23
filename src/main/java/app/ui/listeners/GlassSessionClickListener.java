/*
 * On tap, sends the profile navigation menu's close-drawer broadcast and then starts
 * CreateGlassSessionActivity from the menu's context, so the drawer closes as the new screen
 * opens.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.CreateGlassSessionActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class GlassSessionClickListener implements View.OnClickListener {
    
    public final ProfileNavigationMenu menu;
    
    public GlassSessionClickListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }
    
    @Override
    public void onClick(View view) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);
        Intent intent = new Intent(menu.context, CreateGlassSessionActivity.class);
        menu.context.startActivity(intent);
    }
}
