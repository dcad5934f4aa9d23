/*
 * Runnable that sets the menu's tap counter to zero and removes the menu's pending reset runnable
 * from its handler.
 */
package app.ui.listeners;

import tv.ip.my.activities.ProfileNavigationMenu;

public class ResetTapCounterTask implements Runnable {

    private final ProfileNavigationMenu menu;

    public ResetTapCounterTask(ProfileNavigationMenu menu) {
        this.menu = menu;
    }

    @Override
    public void run() {
        menu.tapCount = 0;
        // Removing callbacks clears any other queued posts of the same runnable, so no extra reset
        // fires later.
        menu.tapResetHandler.removeCallbacks(menu.tapResetRunnable);
    }
}
