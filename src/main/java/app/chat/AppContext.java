package app.chat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import app.channel.model.CallInvite;
import app.core.engine.DataFrame;
import app.core.engine.EngineCallback;
import app.core.engine.EngineMessage;
import app.video.VideoFrame;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.MyHeartJni;
import app.channel.model.ChannelState;
import app.channel.model.ChatMessage;
import app.chat.request.WebChatController;
import app.quiz.PollServicesController;
import app.quiz.QuizServicesController;
import app.database.ChatDatabase;
import app.database.SessionManager;
import app.media.AnalyticsTracker;
import app.media.AppLog;
import app.media.Notification;
import app.youtube.player.YouTubePlayer;
import tv.ip.analytics.Analytics;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.school.box.R;

/**
 * The app's core, created once per process by the Application (tv.ip.my.MyApplication). It owns
 * the settings loaded from the ChatDatabase, the REST client (ServicesController) whose replies it
 * hands to the registered ControllerListeners, the current account and the channel state, and it
 * routes the launcher to login or to the main screen.
 */
public class AppContext implements EngineCallback, SponsorController.SponsorHost {

    public static AppContext instance;

    /**
     * Verbose logging. On when the app is debuggable or when the "force_debug_key" setting is
     * stored as true (loaded in the constructor).
     */
    public static boolean debugEnabled;

    /** Receiving quality of channel media; the ordinal is the engine's requestRxQuality code. */
    public enum RxQuality {
        DOWNLOAD_QUALITY_ORIGINAL,
        DOWNLOAD_QUALITY_LOW
    }

    /** Which screen family the app is in; UNKNOW until the main screen or a channel opens. */
    public enum ChannelMode {
        UNKNOW,
        MAIN,
        TRANSMISSION,
        EXIT_TRANSMISSION
    }

    /**
     * How the servers were chosen; the ordinal is stored as "server_type_key" (0 production,
     * 2 typed in by the user, which AppSettings.getSipHost/getSipPort test).
     */
    public enum ServerType {
        AUTOMATIC,
        SPONSORED,
        USER_DEFINED
    }

    public final Application context;
    public final AppSettings settings;
    public final ServicesController servicesController;
    public final ChannelState channelState;
    public final YouTubePlayer youtubePlayer;
    public final RoomCache roomCache;
    public final WebChatController webChatController;
    public final FocusedWindowInfo focusedWindowInfo;

    /** Quiz/poll REST clients, built on first use and dropped when the servers change. */
    public QuizServicesController quizServices;
    public PollServicesController pollServices;

    /** Listeners registered by the screens; iterated (under its own lock) to deliver events. */
    public final List<ControllerListener> controllerListeners = new CopyOnWriteArrayList<>();

    public ChannelMode channelMode = ChannelMode.UNKNOW;

    /** Channel named by a single-auth launch (SIP_CHANNEL extra), opened by the main screen. */
    public String sipChannel;

    /** A single-auth request (SINGLE_AUTH_EXTRA without a channel) waiting for completeAuth. */
    public String pendingAuth;

    /** The resumed activity, kept by the activity lifecycle callbacks and by BaseActivity2. */
    public Activity currentActivity;

    /** True from startServices (or a new session) until logout. */
    public boolean loggedIn;

    public AppContext(Application application) {
        instance = this;
        this.context = application;

        // The account store comes first: ChatDatabase picks its file from the active account and
        // AppSettings reads both.
        SessionManager.init(application);
        ChatDatabase.init(application);

        Boolean forceDebug = ChatDatabase.instance.getBoolSetting("force_debug_key");
        debugEnabled = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || (forceDebug != null && forceDebug);

        this.settings = new AppSettings(application);
        this.channelState = new ChannelState();
        this.youtubePlayer = new YouTubePlayer();
        this.roomCache = new RoomCache();
        this.webChatController = new WebChatController();
        this.focusedWindowInfo = new FocusedWindowInfo();

        this.servicesController = new ServicesController(application, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(Notification response) {
                onMasResponse(response);
            }

            @Override
            public void onCancelled() {
                onMasAuthMissing();
            }
        }, settings.appNameId, settings.appVersion, settings.masUrl);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (windowColor != null) {
                    activity.getWindow().setBackgroundDrawable(new ColorDrawable(windowColor));
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Start path (MyInitActivity)
    // ---------------------------------------------------------------------------------------

    /**
     * The active account of the SessionManager (null on a fresh install), kept in
     * settings.session and read again by startServices.
     */
    public UserAccount getAccount() {
        if (settings.session == null) {
            settings.session = SessionManager.instance.getUserAccount();
        }
        return settings.session;
    }

    /** An account exists on this device (it may still lack its credentials). */
    public boolean isInitialized() {
        return settings != null && getAccount() != null;
    }

    /** The account has no complete nick/id/password, e.g. after a logout cleared them. */
    public boolean needsLogin() {
        UserAccount account = getAccount();
        return account == null || !account.isComplete();
    }

    public boolean isLoggedIn() {
        return loggedIn && !needsLogin();
    }

    /**
     * Hands the stored credentials to the REST client so that authenticated requests can be
     * sent. Nothing is started when the account is incomplete.
     */
    public void startServices() {
        settings.session = SessionManager.instance.getUserAccount();
        UserAccount account = settings.session;
        if (account == null || !account.isComplete()) {
            return;
        }
        servicesController.deviceId = account.deviceId;
        servicesController.password = account.devicePassword;
        servicesController.setAuthorization(account.devicePassword);
        loggedIn = true;
        // The analytics SDK for this account; its ingestion URL and API key are the settings
        // "analytics_server" and "analytics_key" (an instance for the same key and user is reused).
        try {
            Analytics.createInstance(context, ChatDatabase.instance.getStringSetting("analytics_server"),
                    ChatDatabase.instance.getStringSetting("analytics_key"), account.deviceId);
        } catch (Exception e) {
            AppLog.log("AppContext", "analytics not started: " + e.getMessage());
        }
    }

    /** Opens registration/login, passing on the extras the launcher was started with. */
    public void goToLogin(Activity activity) {
        Intent intent = new Intent(activity, MyRegistrationActivity.class);
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            intent.putExtras(activity.getIntent().getExtras());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * A launch with SINGLE_AUTH_EXTRA and no SIP_CHANNEL is a single-auth request; with a
     * channel it only names the channel to open (read by the launcher itself).
     */
    public boolean hasPendingAuth(Activity activity) {
        Intent intent = activity.getIntent();
        if (pendingAuth == null && intent != null && intent.hasExtra("SINGLE_AUTH_EXTRA")
                && !intent.hasExtra("SIP_CHANNEL")) {
            pendingAuth = intent.getStringExtra("SINGLE_AUTH_EXTRA");
        }
        return pendingAuth != null;
    }

    /**
     * The single-auth request is completed on the login screen (TV login states), which gets the
     * request in SINGLE_AUTH_EXTRA. The launcher clears pendingAuth afterwards.
     */
    public void completeAuth(Activity activity) {
        Intent intent = new Intent(activity, MyRegistrationActivity.class);
        intent.putExtra("SINGLE_AUTH_EXTRA", pendingAuth);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Listeners and the REST replies
    // ---------------------------------------------------------------------------------------

    public void addListener(ControllerListener listener) {
        if (listener != null && !controllerListeners.contains(listener)) {
            controllerListeners.add(listener);
        }
    }

    public void removeListener(ControllerListener listener) {
        controllerListeners.remove(listener);
    }

    /** Every reply of the default REST callback (already on the main looper). */
    public void onMasResponse(Notification notification) {
        if (debugEnabled) {
            AppLog.log("AppContext", "onMasResponse: " + notification.type);
        }
        if (notification.type == Notification.NotificationType.NOTIFICATION_GET_USER_INFO && syncRunning) {
            endSync();
        }
        synchronized (controllerListeners) {
            for (ControllerListener listener : controllerListeners) {
                if (listener != null) {
                    listener.onMasRequestCompleted(notification);
                }
            }
        }
    }

    /** The REST client refused to send because it has no credentials. */
    public void onMasAuthMissing() {
        synchronized (controllerListeners) {
            for (ControllerListener listener : controllerListeners) {
                if (listener != null) {
                    listener.onMasAuthMissing();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session, account and app state
    // ---------------------------------------------------------------------------------------

    /** The main screen is up (false while it closes). */
    public boolean active;

    /** The device's phone state (mcc/mnc) was sent, or the user went on without it. */
    public boolean phoneStateSent;

    /** Armed by BaseActivity2.onPause; its FlushTask marks the app as in the background. */
    public Timer backgroundTimer;
    public TimerTask backgroundTask;

    /** Set by FlushTask once every activity has been paused for the grace period. */
    public boolean inBackground;

    public final Handler mediaHandler = new Handler(Looper.getMainLooper());

    /** Posted by FlushTask when the app goes to the background: pauses the channel player. */
    public final Runnable stopMediaRunnable = new Runnable() {
        @Override
        public void run() {
            youtubePlayer.pause();
        }
    };

    /** Requests of sendMessage waiting for their acknowledgement (MessageEventHandler). */
    public final Set<Long> pendingRequests = Collections.synchronizedSet(new HashSet<Long>());

    public boolean serviceBound;

    /** Binding to MyMainService, made by BaseActivity2 once logged in. */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /** The nick of the logged-in account ("" before registration). */
    public String getNickname() {
        UserAccount account = getAccount();
        return account != null ? account.getDeviceNick() : "";
    }

    /** The account's display name, or its nick when it has none. */
    public String getUserName() {
        UserAccount account = getAccount();
        if (account == null) {
            return "";
        }
        return account.userName != null && !account.userName.isEmpty() ? account.userName : account.getDeviceNick();
    }

    /** Settings and credentials are read again, e.g. when the main screen starts. */
    public void loadState() {
        settings.loadSettings();
        startServices();
    }

    /**
     * Asks the server for the device's user info (NOTIFICATION_GET_USER_INFO), with the mobile
     * network codes when the phone state can be read.
     */
    public void initServices() {
        UserAccount account = getAccount();
        if (account == null || !account.isComplete()) {
            return;
        }
        int mcc = 0;
        int mnc = 0;
        try {
            android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = telephony != null ? telephony.getNetworkOperator() : null;
            if (operator != null && operator.length() > 3) {
                mcc = Integer.parseInt(operator.substring(0, 3));
                mnc = Integer.parseInt(operator.substring(3));
            }
        } catch (Exception e) {
            AppLog.log("AppContext", "initServices: no network operator");
        }
        servicesController.registerDevice(account.deviceId, account.devicePassword, mcc, mnc);
        if (heartEngine == null) {
            connectEngine();
        }
    }

    public boolean isPhoneStateRequired() {
        return !phoneStateSent && !tv.ip.permission.Permission.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE);
    }

    public void setPhoneStateSent(boolean sent) {
        this.phoneStateSent = sent;
    }

    /**
     * Goes on after the phone-state permission question (granted or not): the phone state is
     * considered sent, the device state is synced, and the phone numbers of the contacts (when
     * the user allowed reading them) are sent to find the friends already using the app.
     */
    public void startContactSync() {
        this.phoneStateSent = true;
        startSync();
        Boolean contactsDenied = ChatDatabase.instance.getBoolSetting("contacts_permission_denied_key");
        if ((contactsDenied != null && contactsDenied)
                || !tv.ip.permission.Permission.hasPermission(context, android.Manifest.permission.READ_CONTACTS)) {
            return;
        }
        List<String> phones = new ArrayList<>();
        android.database.Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number != null) {
                    String digits = number.replaceAll("[^0-9]", "");
                    if (!digits.isEmpty() && !phones.contains(digits)) {
                        phones.add(digits);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!phones.isEmpty()) {
            servicesController.getContacts(phones, null);
        }
    }

    /** A guest (or logged-out user) is asked to register before using an account feature. */
    public void showRegisterDialog(final Activity activity, String title) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> goToLogin(activity))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public void setLocation(double latitude, double longitude) {
        settings.setLastLocation(latitude, longitude);
    }

    /** A channel known to the channel list (my_channel table). */
    public boolean isChannel(String name) {
        return ChatDatabase.instance != null && ChatDatabase.instance.hasChannel(name);
    }

    public void unregisterActivity(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    /** Cancels every queued or running REST call. */
    public void closeConnections() {
        servicesController.httpClient.dispatcher().cancelAll();
    }

    public void stopTimers() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
            backgroundTask = null;
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
        mediaHandler.removeCallbacks(stopMediaRunnable);
    }

    /** Logout: the account keeps its nick but loses its id and password. */
    public void clearSession() {
        UserAccount account = getAccount();
        if (account != null) {
            account.clearCredentials();
        }
        servicesController.deviceId = null;
        servicesController.password = null;
        loggedIn = false;
    }

    /** Forgets the screen state (mode, pending channel and auth) kept across activities. */
    public static void clearState() {
        if (instance == null) {
            return;
        }
        instance.channelMode = ChannelMode.UNKNOW;
        instance.sipChannel = null;
        instance.pendingAuth = null;
        instance.currentActivity = null;
    }

    /** The app closes: timers and REST calls stop. */
    public static void shutdown() {
        if (instance == null) {
            return;
        }
        instance.stopTimers();
        instance.closeConnections();
        if (instance.heartEngine != null) {
            instance.heartEngine.stop();
        }
        instance.connected = false;
        instance.channelMode = ChannelMode.UNKNOW;
    }

    /**
     * Sends a private/group message by REST. MessageEventHandler reports the server's ack
     * (onAckReceived) or the failure (onMessageSent) to the listeners.
     */
    public void sendMessage(ChatMessage message, boolean confirm) {
        pendingRequests.add(message.sourceId);
        servicesController.sendChatMessage(message.toJson(), null, new MessageEventHandler(this, message));
    }

    public void markRequestDone(long requestId) {
        pendingRequests.remove(requestId);
    }

    /**
     * Added to the local message sequence to give the server ids unique to this install; created
     * on first use and kept in the ChatDatabase settings.
     */
    public long getSequenceOffset() {
        Long offset = ChatDatabase.instance.getLongSetting("sequence_offset_key");
        if (offset == null) {
            offset = getServerTime();
            ChatDatabase.instance.setLongSetting("sequence_offset_key", offset);
        }
        return offset;
    }

    public String getSipServer() {
        return settings.serverHost;
    }

    public int getSipPort() {
        return settings.serverPort;
    }

    public String getMasServer() {
        return settings.masUrl;
    }

    // ---------------------------------------------------------------------------------------
    // The current channel and the user's rights in it
    // ---------------------------------------------------------------------------------------

    /** Name of the channel (or call/room) the user is in; null outside one. */
    public String channelId;

    public boolean privateChannel;
    public boolean audioOnly;
    public boolean isVideoCall;
    public boolean isAudioCall;
    public RxQuality rxQuality = RxQuality.DOWNLOAD_QUALITY_ORIGINAL;

    /** Realtime connection to the channel server is up. */
    public boolean connected;

    /** The web tab's WebView, kept across tab switches. */
    public android.webkit.WebView cachedWebView;

    /** Nicks of the private conversations kept on the realtime server's IM list. */
    public final List<String> imUsers = new CopyOnWriteArrayList<>();

    public void setChannelName(String name) {
        this.channelId = name;
        this.channelState.channelName = name;
    }

    /** Leaves the channel state behind (a new channel is being opened). */
    public void resetChannel() {
        this.channelId = null;
        this.privateChannel = false;
        this.channelState.initialize();
    }

    /** A channel changed on the server (new key): its state is dropped if it is the current one. */
    public static void resetChannel(String channel) {
        if (instance != null && channel != null && channel.equalsIgnoreCase(instance.channelId)) {
            instance.resetChannel();
        }
    }

    public boolean isPrivate() {
        return privateChannel;
    }

    public void setPrivate(boolean privateChannel) {
        this.privateChannel = privateChannel;
    }

    public boolean isGuest() {
        UserAccount account = getAccount();
        return account != null && account.isGuest;
    }

    /** Ordinary users (no staff role) see the channels with the owners' restrictions applied. */
    public boolean isRestrictedMode() {
        return !settings.isStaff();
    }

    public boolean isOwner() {
        return isOwner(getNickname());
    }

    public boolean isOwner(String nick) {
        return nick != null && nick.equalsIgnoreCase(channelState.owner);
    }

    /** Channel operator (or owner). */
    public boolean isModerator() {
        return isOwner() || isOperator(getNickname());
    }

    public boolean isOperator(String nick) {
        return containsIgnoreCase(channelState.opUsers, nick);
    }

    /** Chat operator of the channel. */
    public boolean isAdmin() {
        return isChatAdmin(getNickname());
    }

    public boolean isChatAdmin(String nick) {
        return containsIgnoreCase(channelState.chatOpUsers, nick);
    }

    public boolean canModerate() {
        return isModerator() || isAdmin();
    }

    private static boolean containsIgnoreCase(List<String> nicks, String nick) {
        if (nicks == null || nick == null) {
            return false;
        }
        for (String n : nicks) {
            if (nick.equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Media files of the chats
    // ---------------------------------------------------------------------------------------

    /** Sequences of the messages whose media is being downloaded. */
    public final Set<Long> pendingDownloads = Collections.synchronizedSet(new HashSet<Long>());

    /** Starts the download of a message's media once (TrackDownloadCallback stores it). */
    public void downloadMedia(ChatMessage message) {
        if (message.mediaOnlineUrl == null || !pendingDownloads.add(message.sequence)) {
            return;
        }
        servicesController.downloadMedia(message.mediaOnlineUrl, new TrackDownloadCallback(this, message));
    }

    public boolean isDownloading(long sequence) {
        return pendingDownloads.contains(sequence);
    }

    /**
     * Where a message's media file is stored: the app's media folder. typeOrName is the file's
     * name, or the MIME type of a download (then the name comes from the message: its text for
     * documents, else sender and time with the type's extension).
     */
    public String getMediaFilePath(ChatMessage message, String typeOrName) {
        File dir = new File(context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir(), "media");
        dir.mkdirs();
        String name;
        if (typeOrName != null && !typeOrName.contains("/")) {
            name = typeOrName;
        } else if (message.mediaType == 5 && message.message != null && !message.message.isEmpty()) {
            name = message.message;
        } else {
            String extension = typeOrName != null ? android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(typeOrName.split(";")[0].trim()) : null;
            name = String.format(Locale.ENGLISH, "%s_%d%s", message.sender, message.timestamp, extension != null ? "." + extension : "");
        }
        return new File(dir, name.replace('/', '_')).getPath();
    }

    /** Opens a message's downloaded media file in the app the user picks. */
    public void openFile(ChatMessage message) {
        if (message.mediaUri == null) {
            return;
        }
        File file = new File(message.mediaUri);
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = extension != null ? android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ENGLISH)) : null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The media of a push notification was stored (MediaDownloadCallback): the screens update it. */
    public void onMediaDownloaded(Notification notification) {
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onNotificationUpdated(notification);
            }
        }
    }

    /** A user's avatar changed: the cached images of the old one are dropped. */
    public static void onAvatarChanged(String nick) {
        if (instance == null || nick == null) {
            return;
        }
        tv.ip.my.util.AppImageView.evictFromCache(instance.settings.getUserAvatarUrl(nick));
        tv.ip.my.util.AppImageView.evictFromCache(instance.settings.getUserThumbUrl(nick));
    }

    /** A saved media file is made visible to the gallery/media apps. */
    public void onMediaSaved(String path) {
        android.media.MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    // ---------------------------------------------------------------------------------------
    // Sync with the server, player overlay, analytics
    // ---------------------------------------------------------------------------------------

    /** A sync (user info request) is on its way; another one asked meanwhile is pending. */
    public boolean syncRunning;
    public boolean syncPending;

    /**
     * Asks the server for the device's state again (NOTIFICATION_GET_USER_INFO); its reply ends
     * the sync. Asked while one runs, it runs once more afterwards.
     */
    public void startSync() {
        if (syncRunning) {
            syncPending = true;
            return;
        }
        if (!isLoggedIn()) {
            return;
        }
        syncRunning = true;
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onSyncStart();
            }
        }
        initServices();
    }

    public void setSyncing(boolean syncing) {
        this.syncRunning = syncing;
    }

    private void endSync() {
        syncRunning = false;
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onSyncEnd();
            }
        }
        if (syncPending) {
            syncPending = false;
            startSync();
        }
    }

    /** The player overlay (SponsorDialogFragment) as last shown, restored by each screen. */
    public boolean showingPlayer;
    public boolean playerHideBottomLayout;
    public boolean playerBuffering;
    public boolean playerLoaded;
    public String playerUrl;

    /** Shows the player overlay on the current screen and keeps its state for the next ones. */
    public void showPlayer(boolean hideBottomLayout, boolean buffering, boolean loaded, String url) {
        showingPlayer = true;
        playerHideBottomLayout = hideBottomLayout;
        playerBuffering = buffering;
        playerLoaded = loaded;
        playerUrl = url;
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onShowPlayer(hideBottomLayout, buffering, loaded, url);
            }
        }
    }

    private AnalyticsTracker analytics;

    public AnalyticsTracker getAnalytics() {
        if (analytics == null) {
            analytics = new AnalyticsTracker(context);
        }
        return analytics;
    }

    /** The channel user key ("nick-web", "nick-s", ...) without its client suffix. */
    public String normalizeNick(String userKey) {
        return AppSettings.stripSuffix(userKey);
    }

    /** Starts the app again from the launcher in a new task. */
    public void restartApp() {
        Intent intent = new Intent(context, MyInitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Stores the realtime server chosen on the login screen and uses it from now on. */
    public void setServer(String host, int port, ServerType serverType) {
        if (port == 0) {
            port = AppSettings.defaultPort;
        }
        ChatDatabase.instance.setStringSetting("sip_server", host);
        ChatDatabase.instance.setIntSetting("irm_server_port_key", port);
        ChatDatabase.instance.setLongSetting("server_type_key", (long) serverType.ordinal());
        settings.serverHost = host;
        settings.serverPort = port;
    }

    // ---------------------------------------------------------------------------------------
    // Errors, messages and events for the screens
    // ---------------------------------------------------------------------------------------

    /**
     * The common handling of a failed REST request: logged, an authentication failure (401) is
     * reported as missing credentials, anything else reaches the screens as an error notification.
     */
    public void handleRequestError(RequestException error, Notification.NotificationType type, Object target) {
        AppLog.log("AppContext", "request error: " + type
                + (error != null ? " " + error.code + " " + error.message : "")
                + (target != null ? " (" + target + ")" : ""));
        if (error != null && error.code == 401) {
            onMasAuthMissing();
            return;
        }
        Notification notification = new Notification();
        notification.type = type;
        notification.error = error;
        onMasResponse(notification);
    }

    /** Stores a message that arrived outside the chat screens and tells the listeners. */
    public void insertMessage(ChatMessage message) {
        message.saveToDatabase();
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onMessageAdded(message);
            }
        }
    }

    /** The private chat with this user (or group) is the screen in front. */
    public boolean isActiveChat(String target) {
        return target != null && currentActivity instanceof tv.ip.my.activities.MyPrivateMessageActivity
                && target.equalsIgnoreCase(((tv.ip.my.activities.MyPrivateMessageActivity) currentActivity).targetUser);
    }

    /** Hands a notification (push, web chat) to the listeners. */
    public void postNotification(Notification notification) {
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onNotification(notification);
            }
        }
    }

    /** The support/bot nicks (CSS, PPCS, ACS) have support chats. */
    public boolean isSupportChat(String chatId) {
        return chatId != null && (chatId.equalsIgnoreCase(settings.cssNick)
                || chatId.equalsIgnoreCase(settings.ppcsNick)
                || chatId.equalsIgnoreCase(settings.acsNick));
    }

    /** The current channel is a room (class) rather than a transmission channel. */
    public boolean isRoomMode() {
        return isRoomId(channelId);
    }

    /** Private calls use channels named "...-c" (one-to-one) or "...-g" (group). */
    public boolean isInCall() {
        return channelId != null && (channelId.endsWith("-c") || channelId.endsWith("-g"));
    }

    /** Password of the channel last entered, kept by the invite/share screens. */
    public String getPassword() {
        return context.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getString("last_password", null);
    }

    /** Viewers allowed to transmit in the current channel: nick -> live (transmitting now). */
    public final Map<String, Boolean> collaborators = new ConcurrentHashMap<>();

    public void setCollaboration(String nick, boolean enabled, boolean live) {
        if (nick == null) {
            return;
        }
        String key = normalizeNick(nick).toLowerCase(Locale.ENGLISH);
        if (enabled || live) {
            collaborators.put(key, live);
        } else {
            collaborators.remove(key);
        }
    }

    public boolean isCollaborator(String nick) {
        return nick != null && collaborators.containsKey(normalizeNick(nick).toLowerCase(Locale.ENGLISH));
    }

    public boolean isCollaboratorLive(String nick) {
        return nick != null && Boolean.TRUE.equals(collaborators.get(normalizeNick(nick).toLowerCase(Locale.ENGLISH)));
    }

    public void disableSelfCollaboration() {
        setCollaboration(getNickname(), false, false);
    }

    /** A screen recording (RecorderService) is running. */
    public boolean recording;

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    // ---------------------------------------------------------------------------------------
    // Login screen
    // ---------------------------------------------------------------------------------------

    /** Device id of the stored account (null without one), sent to check it with the server. */
    public String getStoredUser() {
        UserAccount account = getAccount();
        return account != null && !account.deviceId.isEmpty() ? account.deviceId : null;
    }

    public String getStoredPassword() {
        UserAccount account = getAccount();
        return account != null && !account.devicePassword.isEmpty() ? account.devicePassword : null;
    }

    /** An account registered through a third party has no nick yet and must create one. */
    public boolean needsThirdPartAccount() {
        UserAccount account = getAccount();
        return account != null && (account.deviceNick == null || account.deviceNick.isEmpty());
    }

    /** A nick proposed from the account's e-mail (or name): lowercase letters, digits, "_" and ".". */
    public String getSuggestedNick() {
        UserAccount account = getAccount();
        if (account == null) {
            return "";
        }
        String base = account.userEmail != null && account.userEmail.contains("@")
                ? account.userEmail.substring(0, account.userEmail.indexOf('@'))
                : account.userName;
        if (base == null) {
            return "";
        }
        String nick = base.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_.]", "");
        return isValidNick(nick) ? nick : "";
    }

    /** 3 to 20 characters: a letter first, then letters, digits, "_", "." or "-". */
    public boolean isValidNick(String nick) {
        return nick != null && nick.matches("[A-Za-z][A-Za-z0-9_.-]{2,19}");
    }

    public boolean isValidName(String name) {
        return name != null && !name.trim().isEmpty() && name.trim().length() <= 64;
    }

    /** Some location provider (GPS or network) is switched on. */
    public boolean isLocationEnabled() {
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    // ---------------------------------------------------------------------------------------
    // Call invites, link previews, the foreground service
    // ---------------------------------------------------------------------------------------

    /** The call invite answered from the notification list, waiting for the permissions. */
    public CallInvite pendingInvite;

    /** Outcome of the permission request for the pending invite. */
    public boolean allowed;
    public boolean denied;

    /** Link preview of the chat input: the URL asked last and its running request. */
    public String lastOpenGraphUrl;
    public okhttp3.Call openGraphCall;

    /** MyMainService keeps the process (and its connections) alive while set. */
    public boolean keepAlive;

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** The ongoing notification of the foreground service (MyMainService, calls). */
    public static android.app.Notification buildForegroundNotification(Context service) {
        String channelId = "service_channel";
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            android.app.NotificationManager manager = (android.app.NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new android.app.NotificationChannel(channelId,
                    service.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(service, MyInitActivity.class);
        android.app.PendingIntent pending = android.app.PendingIntent.getActivity(service, 0, open,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        return new androidx.core.app.NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(service.getApplicationInfo().icon)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }

    /** Server time of a device time. */
    public static long toServerTime(long localMillis) {
        return localMillis + (instance != null ? instance.settings.serverTimeDiff : 0L);
    }

    /** A dark gradient at the bottom of the tutorial pages, so the white texts stay readable. */
    public static android.graphics.drawable.Drawable createBottomGradient(Context context) {
        return new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xCC000000, 0x00000000});
    }

    // ---------------------------------------------------------------------------------------
    // Main screen helpers
    // ---------------------------------------------------------------------------------------

    /** Camera of an answered call is on (false for audio-only invites). */
    public boolean videoEnabled;

    /** The user picker was opened to choose several users (new group) rather than one. */
    public boolean pendingPick;

    /** Media uploads running; the wake lock is held while there are any. */
    public int activeUploads;
    public android.os.PowerManager.WakeLock wakeLock;

    /** A new push token arrived: the stored tokens are dropped so that the new ones are sent. */
    public void resetPushState() {
        settings.setPushToken("");
        settings.setSnsPushToken("");
    }

    /** JPEG quality of shared images: lower when the data use is optimized for satellite links. */
    public int getImageQuality() {
        return settings.isSatOptimized() ? 60 : 85;
    }

    /** The invites of a call channel are removed from the call log once answered. */
    public void removeCallInvite(String channel) {
        for (CallInvite invite : ChatDatabase.instance.getInvitesByChannel(channel)) {
            ChatDatabase.instance.deleteInvite(invite.callId);
        }
    }

    /** One user opens the private chat; several open the new group screen. */
    public void openChatWithUsers(Activity activity, ArrayList<String> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        Intent intent;
        if (users.size() == 1) {
            intent = new Intent(activity, tv.ip.my.activities.MyPrivateMessageActivity.class);
            intent.putExtra("EXTRA_TARGET_USER", users.get(0));
        } else {
            intent = new Intent(activity, tv.ip.my.activities.MyGroupProfileActivity.class);
        }
        activity.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------
    // The realtime engine (channels, rooms, calls)
    // ---------------------------------------------------------------------------------------

    /**
     * The native engine and its core (heartEngine.engine), created and connected to the realtime
     * server (getSipServer():getSipPort()) by connectEngine; null while the native library is
     * missing or before the main screen starts.
     */
    public MyHeartEngine heartEngine;

    /** The user transmits (audio/video) in the current channel. */
    public boolean txEnabled;

    public boolean audioInitialized;

    private long connectStartedAt;

    /** Connects the engine to the realtime server with the account's credentials. */
    public void connectEngine() {
        UserAccount account = getAccount();
        if (account == null || !account.isComplete() || MyHeartJni.loadFailed == 1) {
            return;
        }
        if (heartEngine == null) {
            heartEngine = new MyHeartEngine(context, this, true);
        }
        connectStartedAt = System.currentTimeMillis();
        heartEngine.start(getSipServer(), getSipPort(), account.getDeviceNick(), account.devicePassword,
                "", 0, 0, 0, true, false, "", false, false);
    }

    /** The realtime server changed: the engine connects again. */
    public void restartConnection() {
        if (heartEngine != null) {
            heartEngine.stop();
        }
        connected = false;
        connectEngine();
    }

    public boolean isTxRunning() {
        return heartEngine != null && heartEngine.engine.isRunningTx();
    }

    /** The hardware decoders failed: the engine decodes that codec itself from now on. */
    public void setH264Enabled(boolean enabled) {
        if (heartEngine != null) {
            heartEngine.engine.setExternalDecoderH264(enabled);
        }
    }

    public void setH265Enabled(boolean enabled) {
        if (heartEngine != null) {
            heartEngine.engine.setExternalDecoderH265(enabled);
        }
    }

    /** Bans (mode +b) a user from the current channel. */
    public void banUser(String nick) {
        if (heartEngine != null) {
            heartEngine.engine.requestSetChannelMode(channelId, "+b", nick);
        }
    }

    /** Asks the server for the ban list of the current channel. */
    public void loadBannedUsers() {
        if (heartEngine != null) {
            heartEngine.engine.requestChannelBanList(channelId);
        }
    }

    public void requestMutedUsers(String channel) {
        if (heartEngine != null) {
            heartEngine.engine.requestChannelGetChatMuteUsers(channel);
        }
    }

    public void setUserMuted(String channel, String nick, boolean muted) {
        if (heartEngine != null) {
            heartEngine.engine.requestChannelSetChatMuteUsers(channel, nick, muted);
        }
    }

    /** Receiving of the channel's audio/video; an override is the user's own choice. */
    public boolean audioRxEnabled = true;
    public boolean videoRxEnabled = true;
    public boolean audioRxOverride;
    public boolean videoRxOverride;

    public boolean micMuted;

    /** The call screen is switching between audio and video. */
    public boolean transitioning;

    /** The user switched the camera off (it is not turned on again by itself). */
    public boolean videoStoppedByUser;

    public void setAudioRxEnabled(boolean enabled) {
        audioRxEnabled = enabled;
        if (heartEngine != null) {
            heartEngine.engine.requestSetAudioRx(enabled);
        }
    }

    public void setVideoRxEnabled(boolean enabled) {
        videoRxEnabled = enabled;
        if (heartEngine != null) {
            heartEngine.engine.requestSetVideoRx(enabled);
        }
    }

    public void muteMic() {
        micMuted = true;
        if (heartEngine != null) {
            heartEngine.engine.muteAudioEngine();
        }
    }

    public void unmuteMic() {
        micMuted = false;
        if (heartEngine != null) {
            heartEngine.engine.unmuteAudioEngine();
        }
    }

    /** Output volume the user chose for one participant (id: the participant's media session). */
    public static class UserVolume {
        public final int volume;
        public final int id;

        public UserVolume(int volume, int id) {
            this.volume = volume;
            this.id = id;
        }
    }

    public final Map<String, UserVolume> userVolumes = new ConcurrentHashMap<>();

    public void setUserVolume(String userKey, int volume, int id) {
        userVolumes.put(userKey, new UserVolume(volume, id));
    }

    /** Microphone gain (0-100), kept as the default for the next sessions. */
    public void setMicVolume(int volume) {
        settings.micGain = volume;
        ChatDatabase.instance.setIntSetting("default_mic_gain_key", volume);
        if (heartEngine != null) {
            heartEngine.engine.setMicGain(volume / 100.0);
        }
    }

    /** Owner, operators, voiced users and collaborators may transmit in the channel. */
    public boolean canTransmit() {
        String nick = getNickname();
        return isModerator() || containsIgnoreCase(channelState.voiceUsers, nick) || isCollaborator(nick);
    }

    /** Leaves the current channel on the server and forgets its state. */
    public void leaveChannel() {
        if (heartEngine != null) {
            heartEngine.engine.requestLeaveChannel();
        }
        resetChannel();
    }

    private void notifyConnection() {
        new ListenerNotifyRunnable(this).run();
    }

    @Override
    public boolean isAudioInitialized() {
        return audioInitialized;
    }

    @Override
    public void onAudioStarted(int samplingRate, int channels, boolean usbWithSlm) {
        audioInitialized = true;
    }

    @Override
    public void onEngineAudioInitialize() {
        audioInitialized = true;
    }

    @Override
    public void onAudioOutputGain(int volume, long timeConstantInMilliSec) {
        AppLog.log("AppContext", "engine output gain " + volume);
    }

    @Override
    public void onFileTransferData(DataFrame frame) {
        AppLog.log("AppContext", "engine file data " + frame.size);
    }

    @Override
    public void onEngineLog(String tag, int level) {
        if (debugEnabled) {
            Log.d("MyHeartEngine", tag + " (" + level + ")");
        }
    }

    @Override
    public void onVideoData(VideoFrame frame) {
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onVideoFrame(frame);
            }
        }
    }

    @Override
    public void onChannelLeft() {
        mediaHandler.post(() -> {
            for (ControllerListener listener : controllerListeners) {
                if (listener != null) {
                    listener.onConnectionClosed();
                }
            }
        });
    }

    /** Connected: the listeners get the state and the time the connection took. */
    @Override
    public void onConnected() {
        connected = true;
        notifyConnection();
        long elapsed = System.currentTimeMillis() - connectStartedAt;
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onTimeChanged(elapsed);
            }
        }
    }

    @Override
    public void onConnecting() {
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onConnecting();
            }
        }
    }

    @Override
    public void onMessage(EngineMessage message) {
        final String text = message.cmd + " " + (message.data != null ? message.data.toString()
                : message.array != null ? message.array.toString() : "");
        mediaHandler.post(() -> {
            for (ControllerListener listener : controllerListeners) {
                if (listener != null) {
                    listener.onMessage(text);
                }
            }
        });
    }

    @Override
    public void onNotifyRebuffer(int maxNotiNumInMinute, int numOfRebuffer) {
        AppLog.log("AppContext", "engine rebuffer " + numOfRebuffer + "/" + maxNotiNumInMinute);
    }

    @Override
    public void onStartFail(int code) {
        connected = false;
        notifyConnection();
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onConnectionFailed();
            }
        }
    }

    @Override
    public void onStarted() {
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onConnectStart();
            }
        }
    }

    @Override
    public void onTimeout() {
        connected = false;
        notifyConnection();
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onConnectionLost();
            }
        }
    }

    @Override
    public void onTxProfileChanged() {
        AppLog.log("AppContext", "engine tx profile changed");
    }

    @Override
    public boolean usingJavaInputAudio() {
        return settings.audioInputType == AppSettings.AudioInputType.JAVA_AUDIO_INPUT;
    }

    /** The sponsor (zero-rating) settings changed: the realtime connection uses the new servers. */
    public void onSponsorSettingsUpdated() {
        restartConnection();
    }

    // ---------------------------------------------------------------------------------------
    // Servers, URLs and time
    // ---------------------------------------------------------------------------------------

    /** staticContent: the static/content host; otherwise the MAS API (api) or the quiz host. */
    public String getApiBaseUrl(boolean api, boolean staticContent) {
        if (staticContent) {
            return settings.staticUrl;
        }
        return api ? settings.masUrl : settings.quizUrl;
    }

    /** A server-relative path ("/...") is resolved against the static content host. */
    public String resolveUrl(String url) {
        if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return getApiBaseUrl(false, true) + (url.startsWith("/") ? url : "/" + url);
    }

    /** The host typed into "change environment" ("sip_server"), else the configured one. */
    public String getDefaultSipHost() {
        String host = ChatDatabase.instance.getStringSetting("sip_server");
        return host != null && !host.isEmpty() ? host : settings.defaultServerHost;
    }

    public int getDefaultSipPort() {
        Integer port = ChatDatabase.instance.getIntSetting("irm_server_port_key");
        return port != null ? port : AppSettings.defaultPort;
    }

    /** "room" ids carry the room nick prefix ("room-..."), channels do not. */
    public boolean isRoomId(String id) {
        return id != null && settings.roomNick != null && id.toLowerCase(Locale.ENGLISH).startsWith(settings.roomNick.toLowerCase(Locale.ENGLISH) + "-");
    }

    /** The device clock corrected by the offset to the server clock ("server_ts_diff_key"). */
    public long getServerTime() {
        return System.currentTimeMillis() + settings.serverTimeDiff;
    }

    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    // ---------------------------------------------------------------------------------------
    // UI helpers
    // ---------------------------------------------------------------------------------------

    /** Background colour given to every activity window (set once by AppSettings). */
    public static Integer windowColor;

    public static void setWindowColor(Application application, int colorRes) {
        windowColor = resolveColor(application, colorRes);
    }

    public static int resolveColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** 1234 -> "1.2K" when abbreviated. */
    public static String formatCount(int count, boolean abbreviate) {
        if (!abbreviate || count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return String.format(Locale.ENGLISH, "%.1fK", count / 1000.0);
        }
        return String.format(Locale.ENGLISH, "%.1fM", count / 1000000.0);
    }
}
