/*
 * Hides the call controls at once, then removes any delayed hide still pending on the controls
 * handler so it cannot fire again later.
 */
package app.ui.listeners;

import tv.ip.my.activities.CallActivity;

public class CallRefreshRunnable implements Runnable {
    public final CallActivity activity;
    
    public CallRefreshRunnable(CallActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.hideControls();
        activity.controlsHandler.removeCallbacks(activity.hideControlsRunnable);
    }
}
