/*
 * On each broadcast, logs the stored server time offset, asks the app context to resync its time,
 * and then flushes the API client's HTTP cache if that client exists, printing any IOException.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.io.IOException;

import app.chat.ApiClient;
import app.chat.AppContext;

public class TimeChangeReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TSLOG", "TimeChangeReceiver - ServerTsDiff: " + AppContext.instance.settings.serverTimeDiff);

        AppContext.instance.syncTime();

        final ApiClient apiClient = AppContext.instance.servicesController;
        if (apiClient != null) {
            try {
                apiClient.httpClient.cache().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
