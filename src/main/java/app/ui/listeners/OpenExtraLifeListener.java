/*
 * Closes the navigation drawer through a broadcast and then starts GetExtraLifeActivity from the
 * menu's context.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.View;

import tv.ip.my.activities.GetExtraLifeActivity;
import tv.ip.my.activities.ProfileNavigationMenu;

public class OpenExtraLifeListener implements View.OnClickListener {

    private final ProfileNavigationMenu menu;

    public OpenExtraLifeListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {
        ProfileNavigationMenu.sendCloseDrawerBroadcast(menu);

        // The intent carries no extras, so the target screen starts with whatever defaults it
        // uses.
        Intent intent = new Intent(menu.context, GetExtraLifeActivity.class);
        menu.context.startActivity(intent);
    }
}
