/*
 * Decides whether traffic may be served under a sponsor's terms, using settings fetched through
 * the services controller. The constructor prepares a main-thread Handler and a poller that, once
 * posted, asks for the settings every 5 seconds until a request succeeds. onSettingsReceived then
 * fills the allowed channels and the audio, attach and other flags, and builds sponsorOverride
 * when the response names every server field. isAllowed reads that state and answers false unless
 * sponsor settings are enabled and an override exists. initialize and terminate start and stop the
 * MobileNetworkManager, and the initialized flag lets them run again in turn.
 */
package app.chat;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.model.ServerAddress;
import app.channel.model.SponsorSettings;
import app.media.Notifier;
import app.media.Notification.NotificationType;
import tv.ip.permission.Permission;

public class SponsorController implements MobileNetworkManager.NetworkChangeListener {
    public SponsorHost host;
    public MobileNetworkManager networkMonitor;
    public SponsorSettings sponsorSettings;
    /**
     * Set only when the last settings named irm, mas and static servers; isAllowed returns false
     * while it is null.
     */
    public ServerAddress sponsorOverride;
    public ServerAddress defaultConfig;
    /**
     * Copy of defaultConfig whose host and port setActiveServer changes in place.
     */
    public ServerAddress activeConfig;
    public boolean audioAllowed;
    public boolean videoAllowed;
    public boolean settingsLoaded;
    public boolean otherAllowed;
    public boolean attachAllowed;
    public String provider;
    /**
     * Channels allowed for non-audio checks; onSettingsReceived only adds to it, so entries from
     * earlier responses stay.
     */
    public Set<String> allowedChannels;
    public JsonResponseCallback settingsCallback;
    public Handler handler;
    public Runnable settingsPoller;
    public Context context;
    /**
     * True on API 22 and above when READ_PHONE_STATE was not granted at construction.
     */
    public boolean permissionMissing;
    public boolean initialized;

    public SponsorController(Context context, SponsorHost host) {

        Log.d("SponsorController", "SponsorController constructor");
        audioAllowed = false;
        videoAllowed = false;
        settingsLoaded = true;
        otherAllowed = false;
        attachAllowed = false;
        provider = "";
        permissionMissing = false;
        initialized = false;
        this.context = context;
        this.host = host;
        if (Build.VERSION.SDK_INT>=22) {
            if (!tv.ip.permission.Permission.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                permissionMissing = true;
            }
        }
        this.networkMonitor = new MobileNetworkManager(this.context, this);
        allowedChannels = new HashSet<>();
        // host must be the AppContext instance; any other SponsorHost makes this cast throw
        // ClassCastException.
        AppContext appContext = (AppContext) host;
        defaultConfig = new ServerAddress(appContext.settings.serverHost, appContext.settings.serverPort, appContext.settings.masUrl, appContext.settings.staticUrl);
        activeConfig = new ServerAddress(defaultConfig);
        settingsCallback = new JsonResponseCallback() {
            @Override
            public void onRequestError(RequestException exception, Object data, NotificationType type) {
                if (AppContext.debugEnabled) Log.e("SPONSORLOG", "SponsorController" + "::" + "getSponsorSettings->onError");
                if (AppContext.debugEnabled) try { Log.e("SponsorController", "getSponsorSettings: onError: " + ((JSONObject)data).toString()); } catch (Exception e) { }
            }
            @Override
            public void onResponseSuccess(Object data, NotificationType type) throws JSONException {
                // A successful reply stops polling by removing the pending run; an error only
                // logs, so polling goes on.
                JSONObject body = ((JSONObject)data).getJSONObject("body");
                onSettingsReceived(body);
                handler.removeCallbacks(settingsPoller);
            }
        };
        handler = new Handler(this.context.getMainLooper());
        settingsPoller = new Runnable() {
            @Override
            public void run() {
                try {
                    // The next run is scheduled before the request is made, so a throwing request
                    // still leaves the 5-second retry in place; removing first keeps only one run
                    // pending.
                    handler.removeCallbacks(settingsPoller);
                    if (AppContext.debugEnabled) Log.d("SPONSORLOG", "SponsorController" + "::" + "SponsorSettingsRunnable.run");
                    handler.postDelayed(settingsPoller, 5000);
                    AppContext.instance.servicesController.getSponsorSettings(sponsorSettings.settingsId, sponsorSettings.settingsVersion, settingsCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public boolean isChannelAllowed(String channel, boolean audioOnly) {
        // Audio-only checks ignore the channel name and use the audio flag alone.
        if (audioOnly) {
            return audioAllowed;
        }
        else {
            return allowedChannels.contains(channel);
        }
    }

    public final boolean isAllowed(boolean serveMain, boolean serveAttach, String channel, boolean audioOnly) {
        if (sponsorSettings.enabled) {
            if (sponsorOverride != null) {
                boolean hasChannel = false;
                boolean allowed = false;
                if (channel != null) {
                    allowed = isChannelAllowed(channel, audioOnly);
                    hasChannel = true;
                }
                // A named channel that is not allowed blocks both kinds of service: channel "x"
                // missing from allowedChannels gives false even with otherAllowed set. With no
                // channel, serveMain rests on otherAllowed alone.
                if (hasChannel && !allowed) {
                    return false;
                }
                if (serveMain) {
                    if (otherAllowed) {
                        return true;
                    }
                    if (hasChannel && allowed) {
                        return true;
                    }
                }
                if (serveAttach) {
                    if (attachAllowed) {
                        return true;
                    }
                    // Attachment serving through the channel, rather than attachAllowed, also
                    // needs settingsLoaded.
                    if (hasChannel && allowed && settingsLoaded) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void initialize() {
        // A second call does nothing until terminate clears the flag.
        if (initialized) {
            if (AppContext.debugEnabled) Log.d("SPONSORLOG", "SponsorController already initialized");
            return;
        }
        if (AppContext.debugEnabled) Log.d("SPONSORLOG", "SponsorController" + "." + "initialize");
        AppContext appContext = (AppContext) host;
        // Both configs are rebuilt from the current app settings, so a host or port set through
        // setActiveServer is lost.
        defaultConfig = new ServerAddress(appContext.settings.serverHost, appContext.settings.serverPort, appContext.settings.masUrl, appContext.settings.staticUrl);
        activeConfig = new ServerAddress(defaultConfig);
        sponsorSettings = networkMonitor.initialize();
        initialized = true;
    }

    public void setActiveServer(String host, int port) {
        activeConfig.host = host;
        activeConfig.port = port;
    }

    public void terminate() {
        if (AppContext.debugEnabled) Log.d("SPONSORLOG", "SponsorController" + "." + "terminate");
        MobileNetworkManager manager = networkMonitor;
        if (AppContext.debugEnabled) Log.d("SPONSORLOG", "MobileNetworkManager.terminate");
        // Each teardown step has its own try, so one failure does not skip the rest.
        try {
            manager.context.unregisterReceiver(manager.networkReceiver);
        } catch (Exception e) { }
        try {
            Notifier.instance.deleteObserver(manager);
        } catch (Exception e) { }
        try {
            manager.telephonyManager.listen(manager.phoneStateListener, 0);
        } catch (Exception e) { }
        manager.phoneStateListener = null;
        manager.telephonyManager = null;
        // The subscription listener is removed only when the permission is held now.
        if (Build.VERSION.SDK_INT >= 22 && Permission.hasPermission(manager.context, Manifest.permission.READ_PHONE_STATE)) {
            try {
                manager.subscriptionManager.removeOnSubscriptionsChangedListener(manager.subscriptionsListener);
            } catch (Exception e) { }
        }
        manager.running = false;
        initialized = false;
    }

    public void onSettingsReceived(JSONObject data) {
        if (data == null) return;
        if (AppContext.debugEnabled) Log.d("SPONSORLOG", "SponsorController" + "::" + "getSponsorSettings->onSuccess " + data.toString());
        JSONArray jsonArray = data.optJSONArray("channels");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                String item = jsonArray.optString(i);
                // Empty entries are skipped; absent flags read as false through optBoolean.
                if (!item.isEmpty())
                    allowedChannels.add(item);
            }
        }
        audioAllowed = data.optBoolean("audio");
        videoAllowed = data.optBoolean("video");
        attachAllowed = data.optBoolean("attach");
        settingsLoaded = true;
        otherAllowed = data.optBoolean("other");
        provider = data.optString("provider", "");
        String irm_server = data.optString("irm_server", null);
        int irm_port = data.optInt("irm_port", 0);
        String mas_server = data.optString("mas_server", null);
        String static_content = data.optString("static_content", null);
        // An override needs all three addresses non-empty; the port defaults to 0.
        if (irm_server == null || irm_server.isEmpty() || mas_server == null || mas_server.isEmpty() || static_content == null || static_content.isEmpty())
            sponsorOverride = null;
        else
            sponsorOverride = new ServerAddress(irm_server, irm_port, mas_server, static_content);
        // The AppContext is told on the main looper, whatever thread delivered the settings.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ((AppContext)host).onSponsorSettingsUpdated();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Marker type with no members; the object passed in is cast to AppContext.
     */
    public interface SponsorHost {}
}
