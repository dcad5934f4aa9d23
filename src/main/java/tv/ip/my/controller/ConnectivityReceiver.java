/*
 * Passes every broadcast it receives, with the intent unchanged, to the shared Notifier's publish
 * method.
 */
package tv.ip.my.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.media.Notifier;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Notifier.instance.publish(intent);
    }

}
