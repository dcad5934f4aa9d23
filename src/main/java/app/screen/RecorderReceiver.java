/*
 * Broadcast receiver that keeps the given context only so that it can unregister itself, and it
 * ignores every broadcast it receives. The callback argument is not stored. registered must be set
 * true by whoever registers it, or unregister returns without calling unregisterReceiver.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RecorderReceiver extends BroadcastReceiver {
    public Context context;
    public RecorderReceiver(OverlayCallback callback, Context context) {
        this.context = context;

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    public boolean registered;
    /**
     * Unregisters this receiver if it is registered.
     */
    public void unregister() {
        if (!registered)
            return;

        context.unregisterReceiver(this);
        registered = false;
    }
}
