/*
 * Feeds the carrier state into one SponsorSettings object that initialize creates and returns.
 * Every source it registers (phone state, connectivity broadcast, Notifier observer, subscription
 * changes) simply calls refresh. refresh works out whether the active network is mobile, together
 * with the operator's MCC and MNC, and acts only when one of them differs from the settings.
 * running and telephonyManager gate refresh, so nothing happens before initialize has run.
 */
package app.chat;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

import app.channel.model.SponsorSettings;
import app.media.Notifier;
import tv.ip.permission.Permission;

/**
 * Watches the mobile network (connectivity broadcasts, data/service state, SIM subscriptions) and
 * keeps the SponsorSettings of its SponsorController up to date: enabled while the active network is
 * the mobile one, with the carrier's MCC and MNC. When they change, the controller's settings poller
 * is (re)started so the zero-rating features are asked for the new carrier; when the mobile data goes,
 * the sponsor panel (AppContext.showPlayer) tells the user that nothing is sponsored.
 * SponsorController.terminate() undoes what initialize() registers.
 */
public class MobileNetworkManager implements Observer {

    /** Implemented by the owner of the manager (SponsorController). */
    public interface NetworkChangeListener {
    }

    public Context context;
    public SponsorController listener;
    /**
     * Created by initialize and updated in place; settingsId holds the MCC and settingsVersion
     * holds the MNC.
     */
    public SponsorSettings settings;
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;
    public SubscriptionManager subscriptionManager;
    public SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;
    public BroadcastReceiver networkReceiver;
    /**
     * refresh does nothing while this is false.
     */
    public boolean running;

    public MobileNetworkManager(Context context, SponsorController listener) {
        this.context = context;
        this.listener = listener;
    }

    public SponsorSettings initialize() {
        if (AppContext.debugEnabled) Log.d("SPONSORLOG", "MobileNetworkManager.initialize");
        // This is a new object on every call, so settings returned by an earlier call stop
        // receiving changes.
        settings = new SponsorSettings();
        running = true;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state) {
                refresh();
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                refresh();
            }
        };
        // If registering fails, the failure is printed, and the broadcast, Notifier and
        // subscription sources still drive refresh.
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refresh runs first, so the settings already describe the new network when
                // AppContext.onNetworkChanged reacts.
                refresh();
                if (AppContext.instance != null) {
                    AppContext.instance.onNetworkChanged();
                }
            }
        };
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Notifier.instance.addObserver(this);
        // Subscription changes are watched only from API 22 with READ_PHONE_STATE granted;
        // otherwise SIM changes reach refresh only through the other sources.
        if (Build.VERSION.SDK_INT >= 22 && Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            subscriptionManager = SubscriptionManager.from(context);
            subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
                @Override
                public void onSubscriptionsChanged() {
                    refresh();
                }
            };
            subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsListener);
        }
        // Fills the settings from the current state before the caller receives them.
        refresh();
        return settings;
    }

    /** A connectivity broadcast published by ConnectivityReceiver. */
    @Override
    public void update(Observable observable, Object data) {
        refresh();
    }

    public void refresh() {
        // When the device gives no telephony service, telephonyManager is null and the settings
        // stay as initialize created them.
        if (!running || telephonyManager == null) return;
        boolean mobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Only a connected active network of TYPE_MOBILE counts; when Wi-Fi is the active network,
        // mobile data being on does not count.
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobile = true;
        }
        int mcc = 0;
        int mnc = 0;
        String operator = telephonyManager.getNetworkOperator();
        // The operator string is the three-digit MCC followed by the MNC, so "310260" gives mcc
        // 310 and mnc 260. An empty, short or non-numeric string leaves both at 0.
        if (operator != null && operator.length() > 3) {
            try {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            } catch (NumberFormatException e) {
                mcc = 0;
                mnc = 0;
            }
        }
        // Without a valid MCC the settings are disabled, even on mobile data.
        boolean enabled = mobile && mcc > 0;
        // Nothing has changed, so the poller is not touched; repeated broadcasts for the same
        // network do no further work.
        if (enabled == settings.enabled && mcc == settings.settingsId && mnc == settings.settingsVersion) return;
        if (AppContext.debugEnabled) Log.d("SPONSORLOG", "MobileNetworkManager mobile:" + enabled + " mcc:" + mcc + " mnc:" + mnc);
        boolean wasEnabled = settings.enabled;
        settings.enabled = enabled;
        settings.settingsId = mcc;
        settings.settingsVersion = mnc;
        // Any queued poller run is dropped first. For example, moving from mcc 310 to 311 on
        // mobile data reposts it at once, and losing mobile data leaves it stopped.
        listener.handler.removeCallbacks(listener.settingsPoller);
        if (enabled) {
            listener.handler.post(listener.settingsPoller);
        } else if (wasEnabled && AppContext.instance != null) {
            // Off the carrier's data: the screen on top tells that nothing is sponsored (on Wi-Fi or not).
            AppContext.instance.showPlayer(false, false, info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI, "");
        }
    }
}
