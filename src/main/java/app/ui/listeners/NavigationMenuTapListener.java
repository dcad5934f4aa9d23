/*
 * Counts taps on a navigation menu view to reveal its hidden labs button. The tap counter, the
 * reset handler and the reset runnable all live on the menu and are shared with whatever the
 * runnable does.
 */
package app.ui.listeners;

import android.view.View;

import app.cache.SharedPageCache;
import tv.ip.my.activities.ProfileNavigationMenu;

public class NavigationMenuTapListener implements View.OnClickListener {
    private final ProfileNavigationMenu menu;

    public NavigationMenuTapListener(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {

        // Ten taps within five seconds reveal the labs button
        if(menu.tapCount == 0) {
            // Only the first tap of a series schedules the reset runnable, 5000 ms later. Later
            // taps do not extend that window.
            menu.tapResetHandler.postDelayed(menu.tapResetRunnable, 5000L);
        }

        menu.tapCount++;

        if(menu.tapCount >= 10) {
            menu.labsButton.setVisibility(View.VISIBLE);
            SharedPageCache.getInstance();

            // The counter is cleared and the pending reset removed, so the next series starts
            // again from zero with a new window.
            menu.tapCount = 0;
            menu.tapResetHandler.removeCallbacks(menu.tapResetRunnable);
        }
    }
}
