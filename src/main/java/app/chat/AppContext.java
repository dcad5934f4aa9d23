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

import org.json.JSONArray;
import org.json.JSONObject;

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
    /** The room (class) chat of the classes panel (RoomChatFragment in ChatRoom behaviour). */
    public final ChatRoomController chatRoomController = new ChatRoomController(this);
    public final WebChatController webChatController;
    public final FocusedWindowInfo focusedWindowInfo;

    /** The channel list (categories, pages, search) shown on the main screen's first tab. */
    public final app.client.core.controller.ChannelListController channelListController;
    public final android.app.NotificationManager notificationManager;

    /** Which traffic a sponsored (zero-rating) mobile network carries; created and initialised at start. */
    public final SponsorController sponsorController;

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
        this.defaultCategory = settings.lastCategory != null ? settings.lastCategory : allCategory;
        this.channelState = new ChannelState();
        this.youtubePlayer = new YouTubePlayer();
        this.roomCache = new RoomCache();
        this.webChatController = new WebChatController();
        this.webChatController.init(application);
        this.focusedWindowInfo = new FocusedWindowInfo();
        this.audioController = new AudioController(application);
        this.account = new Account(application);
        this.stats = new app.channel.model.PlayerStats(application);
        this.connection = new Connection(new app.channel.model.ServerAddress(settings.serverHost, settings.serverPort,
                settings.masUrl, settings.staticUrl), settings.cssNick);
        this.channelListController = new app.client.core.controller.ChannelListController(this);
        this.notificationManager = (android.app.NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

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

        // Created here, on the main thread (Application.onCreate); it reads settings and the
        // REST client above.
        this.sponsorController = new SponsorController(application, this);
        this.sponsorController.initialize();

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof tv.ip.my.activities.MyNotificationListActivity) {
                    callLogActivity = activity;
                }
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
                if (callLogActivity == activity) {
                    callLogActivity = null;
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
        // The session in memory wins: a logout empties its credentials without writing them.
        if (settings.session == null) settings.session = SessionManager.instance.getUserAccount();
        UserAccount account = settings.session;
        if (account == null || !account.isComplete()) {
            return;
        }
        servicesController.deviceId = account.deviceId;
        servicesController.password = account.devicePassword;
        servicesController.setAuthorization(account.devicePassword);
        loggedIn = true;
        Boolean visible = ChatDatabase.instance.getBoolSetting("privacy_appear_online_key");
        appearOnline = visible == null || visible;
        labsEnabled = settings.isStaff() || settings.execOnInit || settings.execOnNetworkChange;
        Integer privateChat = ChatDatabase.instance.getIntSetting("privacy_private_chat_key");
        preferences.restrictPrivate = privateChat != null && privateChat == 2;
        loadSupportChats();
        Boolean multiPip = ChatDatabase.instance.getBoolSetting("multi_pip_enabled_key");
        layoutSettings.multiPipEnabled = multiPip == null || multiPip;
        profile.enabled = !account.isGuest;
        // The analytics SDK for this account; its ingestion URL and API key are the settings
        // "analytics_server" and "analytics_key" (an instance for the same key and user is reused).
        try {
            Analytics.createInstance(context, ChatDatabase.instance.getStringSetting("analytics_server"),
                    ChatDatabase.instance.getStringSetting("analytics_key"), account.deviceId);
        } catch (Exception e) {
            AppLog.log("AppContext", "analytics not started: " + e.getMessage());
        }
        // The wallet's ledger client for this account, on the quiz/poll host; the ledger account is the user's nick.
        try {
            app.wallet.WalletManager wallet = app.wallet.WalletManager.getInstance();
            wallet.apiClient = new app.wallet.ApiClient(account.deviceId, account.devicePassword, settings.quizUrl);
            wallet.accountId = account.deviceNick.toLowerCase(Locale.ENGLISH);
            wallet.userKey = account.devicePassword;
            wallet.sessionId = account.deviceId;
            wallet.contextRef = new java.lang.ref.WeakReference<>(context);
        } catch (Exception e) {
            AppLog.logException(e);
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
        if (notification.type == Notification.NotificationType.NOTIFICATION_GET_USER_INFO
                && notification.error == null && notification.body instanceof JSONObject) {
            JSONObject info = (JSONObject) notification.body;
            profile.locked = info.optBoolean("locked", false);
            profile.enabled = !info.optBoolean("guest", false);
            // The device's own account as the server holds it: a reply naming another account switches to it.
            if (isLoggedIn()) {
                new AccountSwitchTask(this, notification.nick, notification.deviceId, notification.nick, notification.email, notification.phone,
                        notification.guest, info.optLong("birth", settings.session.birthDate), notification.avatarId, !notification.noAccountPassword).run();
            }
        }
        if (notification.type == Notification.NotificationType.NOTIFICATION_GET_USER_INFO && syncRunning) {
            fetchMessages();
            fetchRelations();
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

    /** A room or class (a room id or a room of the rooms list), which openChannel sends to the room screens. */
    public boolean isChannel(String name) {
        return isRoomId(name) || roomCache.getRoom(name) != null;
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
        // A room's (class's) chat goes to the room service (POST /room/message).
        if (message.targetUser != null && roomCache.getRoom(message.targetUser) != null) {
            chatRoomController.sendChatMessage(message, confirm);
            return;
        }
        // A channel's public chat goes through the realtime engine (the text the chat sends is the handler's key).
        if (message.isChannel && heartEngine != null) {
            try {
                heartEngine.engine.sendPublicMessage(message.getText().getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
            } catch (org.json.JSONException e) {
                AppLog.logException(e);
            }
            return;
        }
        // A picture, voice note, video, document or sticker still on the phone is uploaded first
        // (POST /device/{id}/file); the message then names the stored file.
        int type = message.mediaType;
        if (message.mediaOnlineUrl == null && message.mediaUri != null && (type == 1 || type == 2 || type == 3 || type == 5 || type == 13)
                && new File(message.mediaUri).isFile()) {
            uploadMedia(message, confirm);
            return;
        }
        JSONObject json = message.toJson();
        try {
            if (message.fileId != null && !message.fileId.isEmpty()) {
                json.put("file_id", message.fileId);
            }
        } catch (org.json.JSONException e) {
            AppLog.logException(e);
        }
        // The request's number is the message's "sequence" (toJson), the same on a resend; the ack names it (req_id).
        long requestId = getSequenceOffset() + message.sequence;
        pendingRequests.add(requestId);
        servicesController.sendChatMessage(json, String.valueOf(requestId), new MessageEventHandler(this, message));
    }

    /** Uploads a message's media file, keeps the server's id and URL on the message and sends it. */
    public void uploadMedia(final ChatMessage message, final boolean confirm) {
        final MessageEventHandler handler = new MessageEventHandler(this, message);
        servicesController.uploadFile(new File(message.mediaUri), message.mimeType, message.mediaDuration, message.mediaRecorded,
                false, false, new JsonResponseCallback() {
                    @Override
                    public void onResponseSuccess(final Object response, Notification.NotificationType type) {
                        mediaHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject reply = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
                                message.setFileId(reply.optString("id", null), true);
                                message.setMediaOnlineUrl(reply.optString("file_full_url", ""), true);
                                sendMessage(message, confirm);
                            }
                        });
                    }

                    @Override
                    public void onRequestError(RequestException error, Object response, Notification.NotificationType type) {
                        handler.onRequestError(error, response, type);
                    }
                }, null);
    }

    /** The server acknowledged a message sent by sendMessage: it is sent. */
    public void markRequestDone(long requestId) {
        if (pendingRequests.remove(requestId)) {
            updateMessageStatus(requestId - getSequenceOffset(), Notification.NotificationStatus.NOTIFICATION_STATUS_SENT);
        }
    }

    /**
     * An outgoing message (its local sequence) was sent, delivered or read: the status is stored
     * (never going back) and the listeners show it.
     */
    public void updateMessageStatus(final long sequence, final Notification.NotificationStatus status) {
        ChatMessage message = ChatDatabase.instance.getPrivateMessageBySeq(sequence);
        if (message == null || !message.isOutgoing() || message.status >= status.ordinal()) {
            return;
        }
        ChatDatabase.instance.setPrivateMessageStatus(sequence, status.ordinal());
        mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onStatusUpdated(sequence, status, false);
                    }
                }
            }
        });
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
    public tv.ip.my.util.AppWebView cachedWebView;

    /** Nicks of the private conversations kept on the realtime server's IM list. */
    public final List<String> imUsers = new CopyOnWriteArrayList<>();

    public void setChannelName(String name) {
        this.channelId = name;
        this.channelState.channelName = name;
        this.isSubscribedFlag = name != null && settings.isSubscribed(settings.buildChannelKey(name));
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
    public void restartApp(Context from) {
        Intent intent = new Intent(from, MyInitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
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

    /**
     * The sync takes the messages waiting on the server (GET /device/{id}/message): each new one
     * is stored and shown (ChatMessage.fromJson drops echoes and repeats), then all are confirmed
     * as received (POST /device/{id}/message/confirm).
     */
    public void fetchMessages() {
        servicesController.sendRequestWithSequence(String.format("/device/%s/message", servicesController.deviceId),
                Notification.NotificationType.NOTIFICATION_GET_MESSAGES, new JsonResponseCallback() {
                    @Override
                    public void onResponseSuccess(Object response, Notification.NotificationType type) {
                        final JSONArray list = response instanceof JSONObject ? ((JSONObject) response).optJSONArray("body") : null;
                        if (list != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    receiveMessages(list);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * The sync takes the user's relations changed since "last_update_relations" (GET
     * /device/{id}/relations?since=T, the backend stand-in's own format: no relations path is named
     * in the code): each user is stored with its follow and block flags, the reply's server time is
     * kept for the next sync, and the screens are told (NOTIFICATION_GET_USER_RELATIONS_FROM).
     */
    public void fetchRelations() {
        Long since = ChatDatabase.instance.getLongSetting("last_update_relations");
        servicesController.sendRequestWithSequence(String.format(Locale.ENGLISH, "/device/%s/relations?since=%d", servicesController.deviceId,
                since != null ? since : 0L), Notification.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM, new JsonResponseCallback() {
                    @Override
                    public void onResponseSuccess(Object response, Notification.NotificationType type) {
                        final JSONObject reply = response instanceof JSONObject ? (JSONObject) response : new JSONObject();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                JSONArray list = reply.optJSONArray("body");
                                for (int i = 0; list != null && i < list.length(); i++) {
                                    if (list.optJSONObject(i) != null) {
                                        app.channel.model.User.fromJsonWithRelations(list.optJSONObject(i));
                                    }
                                }
                                JSONObject header = reply.optJSONObject("header");
                                if (header != null && header.has("ts")) {
                                    ChatDatabase.instance.setLongSetting("last_update_relations", header.optLong("ts"));
                                }
                                Notification notification = new Notification();
                                notification.type = Notification.NotificationType.NOTIFICATION_GET_USER_RELATIONS_FROM;
                                postNotification(notification);
                                for (ControllerListener listener : controllerListeners) {
                                    if (listener != null) {
                                        listener.onChatNotification(notification);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    public void receiveMessages(JSONArray list) {
        List<JSONObject> confirmations = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            try {
                ChatMessage message = json != null ? ChatMessage.fromJson(json) : null;
                if (message != null) {
                    insertMessage(message);
                    Notification notification = message.toNotification();
                    for (ControllerListener listener : controllerListeners) {
                        if (listener != null) {
                            listener.onChatNotification(notification);
                        }
                    }
                    // A paired web page mirrors the new message (SEND_MSG).
                    webChatController.onNotification(notification);
                }
                if (json != null) {
                    confirmations.add(new JSONObject().put("sequence", json.optString("sequence")).put("status", "received"));
                }
            } catch (org.json.JSONException e) {
                AppLog.logException(e);
            }
        }
        servicesController.confirmMessages(confirmations, servicesController.defaultResponseListener);
        updateConversation(null, null);
    }

    /** Stores a message that arrived outside the chat screens (unless its caller already did) and tells the listeners. */
    public void insertMessage(ChatMessage message) {
        if (message.sequence == 0) {
            message.saveToDatabase();
        }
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

    /** A push-topic reply ({body: {topics: [...]}}) lists the topic as subscribed. */
    public boolean confirmSubscription(Object response, String topic) {
        if (!(response instanceof JSONObject) || topic == null) {
            return false;
        }
        JSONObject body = ((JSONObject) response).optJSONObject("body");
        JSONArray topics = body != null ? body.optJSONArray("topics") : null;
        if (topics == null) {
            return false;
        }
        for (int i = 0; i < topics.length(); i++) {
            if (topic.equalsIgnoreCase(topics.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** Search text of the channel list (category "search"). */
    public String searchText = "";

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

    /** The options' self-collaboration switch turned off: the tribune closes (as a zero time in TimePickerFragment). */
    public void disableSelfCollaboration() {
        reset();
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

    /** The user picker was opened for an audio conference (true) or a video one (false). */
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

    /** The users picked for a conference from the main screen's action menu are called (audio only as picked). */
    public void openChatWithUsers(Activity activity, ArrayList<String> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        audioOnly = pendingPick;
        startCall(activity, users);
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
            media.profiles.voiceEngine = heartEngine.engine;
        }
        runLabsCommand(settings.execOnInit, settings.getInitCommand());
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

    /**
     * Sends a chat event ("TYPING START", "RECORDING STOP", ...) to a user over the realtime
     * connection; the receiver gets it as a NOTIFICATION_CTCP.
     */
    public void sendChatEvent(String event, String target, boolean storable) {
        if (heartEngine != null) {
            heartEngine.engine.sendPrivateMessage(event.getBytes(java.nio.charset.StandardCharsets.UTF_8), target, storable);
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
        // packets of the file being received (resent on FileTransferController's request) go to its session
        tv.ip.irm.filetransfer.FileTransfer transfer = tv.ip.irm.filetransfer.FileTransfer.instance;
        if (transfer != null) {
            transfer.sessionLock.lock();
            try {
                if (transfer.session != null) {
                    transfer.saveExternalPacketsJni(transfer.session.handle, frame.data, frame.size);
                }
            } finally {
                transfer.sessionLock.unlock();
            }
        }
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
            // Out of the channel nothing is transmitted: the Java microphone capture ends too.
            stopTransmission();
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
        // The screens' onMessage(nick) is not an engine message (the private chat hides its text
        // input on it): engine messages reach the screens through handleEngineMessage only.
        mediaHandler.post(() -> handleEngineMessage(message));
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

    /**
     * The sponsor (zero-rating) settings changed: the realtime connection uses the new servers, and the
     * screen on top tells whether the carrier sponsors the traffic (without the phone state permission the
     * app can't tell which SIM carries the data, so the carrier's sponsoring is not trusted).
     */
    public void onSponsorSettingsUpdated() {
        restartConnection();
        showPlayer(sponsorController.sponsorOverride != null, !sponsorController.permissionMissing, false, sponsorController.provider);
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

    /**
     * Rooms/classes: one page (50 rooms) of the room payload {server, rooms, config}
     * (ClassesListFragment.loadClasses, LoadCallback).
     */
    public void sendRoomListRequest(int page, JsonResponseCallback callback) {
        servicesController.sendRequestWithSequence(String.format(Locale.ENGLISH, "/device/%s/room?page=%d",
                servicesController.deviceId, page), Notification.NotificationType.NOTIFICATION_CHANNEL_LIST, callback);
    }

    /** Rooms/classes whose topic matches the filter, one page of 50 (SearchCallback: an array body). */
    public void sendRoomSearchRequest(int page, String filter, JsonResponseCallback callback) {
        servicesController.sendRequestWithSequence(String.format(Locale.ENGLISH, "/device/%s/room?page=%d&search=%s",
                servicesController.deviceId, page, android.net.Uri.encode(filter)), Notification.NotificationType.NOTIFICATION_CHANNEL_LIST, callback);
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

    // ---------------------------------------------------------------------------------------
    // Channel list categories (the channels tab and the category filter screen)
    // ---------------------------------------------------------------------------------------

    /** Key of the category that lists every channel. */
    public final String allCategory = "all";

    /** The category the user saved on the filter screen ("last_category_key"), else allCategory. */
    public String defaultCategory = allCategory;

    /** Category whose channels are listed ("search" while searching); previousCategory is restored after a search. */
    public String currentCategory = "";
    public String previousCategory = "";

    /**
     * The categories the server sent with the channel list (setCategories), after allCategory;
     * "more" opens the filter screen.
     */
    public final List<app.chat.attachment.ChatCategory> categories = new CopyOnWriteArrayList<>();

    {
        app.chat.attachment.ChatCategory all = new app.chat.attachment.ChatCategory(allCategory, allCategory);
        all.checked = true;
        all.priority = Integer.MAX_VALUE;
        categories.add(all);
        app.chat.attachment.ChatCategory more = new app.chat.attachment.ChatCategory("more", "more");
        more.checked = true;
        more.priority = Integer.MIN_VALUE;
        categories.add(more);
    }

    public List<app.chat.attachment.ChatCategory> getCategories() {
        return categories;
    }

    /**
     * The "categories" array of a channel list reply ([{key, name, priority, description,
     * selected, visible}]): the known categories are replaced by it, keeping allCategory first
     * and "more" last.
     */
    public void setCategories(JSONArray received) {
        if (received == null) {
            return;
        }
        List<app.chat.attachment.ChatCategory> list = new ArrayList<>();
        for (int i = 0; i < received.length(); i++) {
            JSONObject item = received.optJSONObject(i);
            if (item == null || item.optString("key", "").isEmpty()) {
                continue;
            }
            String key = item.optString("key");
            if (key.equalsIgnoreCase(allCategory) || key.equalsIgnoreCase("more")) {
                continue;
            }
            app.chat.attachment.ChatCategory category = new app.chat.attachment.ChatCategory(key, item.optString("name", key));
            category.priority = item.optInt("priority", 0);
            category.description = item.optString("description", null);
            category.selected = item.optBoolean("selected", false);
            category.visible = item.optBoolean("visible", true);
            category.checked = true;
            list.add(category);
        }
        Collections.sort(list);
        app.chat.attachment.ChatCategory all = categories.get(0);
        app.chat.attachment.ChatCategory more = categories.get(categories.size() - 1);
        list.add(0, all);
        list.add(more);
        categories.clear();
        categories.addAll(list);
    }

    /** The category of that key (ignoring case), or null when the server sent none. */
    public app.chat.attachment.ChatCategory getCategory(String key) {
        if (key == null) {
            return null;
        }
        for (app.chat.attachment.ChatCategory category : categories) {
            if (key.equalsIgnoreCase(category.key)) {
                return category;
            }
        }
        return null;
    }

    public app.chat.attachment.ChatCategory getCurrentCategory() {
        app.chat.attachment.ChatCategory category = getCategory(currentCategory);
        return category != null ? category : new app.chat.attachment.ChatCategory(currentCategory, currentCategory);
    }

    /** Position of the current category in getCategories() (0 when it is not listed). */
    public int getCurrentIndex() {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).key.equalsIgnoreCase(currentCategory)) {
                return i;
            }
        }
        return 0;
    }

    /** Lists another category; the one left is kept as previousCategory. */
    public void setCategory(String category) {
        if (category == null) {
            category = defaultCategory;
        }
        if (!category.equalsIgnoreCase(currentCategory)) {
            previousCategory = currentCategory;
        }
        currentCategory = category;
    }

    /** A category tapped in the category bar: the search text and the category are set and its channels asked for. */
    public void updateCategory(String query, String category) {
        searchText = query != null ? query : "";
        setCategory(category);
        channelListController.loadCategory(currentCategory);
    }

    /** The filter screen's choice becomes the default category (kept as "last_category_key") and is listed. */
    public void saveCategory(String category) {
        defaultCategory = category;
        settings.lastCategory = category;
        ChatDatabase.instance.setStringSetting("last_category_key", category);
        setCategory(category);
    }

    /** The channels of the current category are asked for again. */
    public void reloadCategories() {
        channelListController.loadCategory(currentCategory != null && !currentCategory.isEmpty() ? currentCategory : defaultCategory);
    }

    /**
     * Asks for the current category's first page again; false when nothing was asked (a search
     * without text), so no reply will come.
     */
    public boolean requestRefresh(String query) {
        if ("search".equalsIgnoreCase(currentCategory)) {
            if (query == null || query.trim().isEmpty()) {
                return false;
            }
            searchText = query.trim();
        }
        channelListController.loadCategory(currentCategory);
        return true;
    }

    /** A typed query is searched (category "search") unless it is empty or already the one listed. */
    public boolean needsSearch(String query, String category) {
        if (query == null || query.trim().isEmpty()) {
            return false;
        }
        if (query.trim().equalsIgnoreCase(searchText) && category.equalsIgnoreCase(currentCategory)) {
            return false;
        }
        searchText = query.trim();
        setCategory(category);
        channelListController.loadCategory(category);
        return true;
    }

    /**
     * At the end of the list: when the last page came full (settings.listPageSize channels) the
     * next page is asked for and true is returned.
     */
    public boolean canLoadMore(String query, String category) {
        int loaded = channelListController.state.channels.size();
        int pageSize = settings.listPageSize;
        if (pageSize <= 0 || loaded == 0 || loaded % pageSize != 0) {
            return false;
        }
        if ("search".equalsIgnoreCase(category) && (query == null || query.trim().isEmpty())) {
            return false;
        }
        channelListController.loadPage(category, loaded / pageSize);
        return true;
    }

    /** The searched text, highlighted in the listed channels, while searching. */
    public String getHighlight() {
        return "search".equalsIgnoreCase(currentCategory) ? searchText : null;
    }

    /** A channel name as the user typed it: without "#" and spaces. */
    public String getChannelName(String input) {
        if (input == null) {
            return "";
        }
        String name = input.trim();
        while (name.startsWith("#")) {
            name = name.substring(1);
        }
        return name.trim();
    }

    /** The title of a listed channel: its name without the "-p" suffix of the channel list. */
    public String getChannelTitle(String channelName) {
        for (app.channel.model.ChannelEntry entry : channelListController.state.channels) {
            if (entry.channelName != null && entry.channelName.equalsIgnoreCase(channelName) && entry.baseName != null) {
                return entry.baseName;
            }
        }
        return getChannelName(channelName);
    }

    /** The line under a listed channel: its handle. */
    public String getSubtitle(String channelTitle) {
        return "#" + channelTitle;
    }

    // ---------------------------------------------------------------------------------------
    // The channel's player (YouTubePlayer on the video screen, its row in the conference list)
    // ---------------------------------------------------------------------------------------

    /** The player's row in the conference list is drawn again with the player's state. */
    public void refreshPlayer() {
        final Object listener = youtubePlayer.listener;
        if (listener instanceof chat.fragment.ChannelConferenceFragment) {
            mediaHandler.post(() -> ((chat.fragment.ChannelConferenceFragment) listener).adapter.notifyDataSetChanged());
        }
    }

    /** The video is stopped and the player page removed from the video screen. */
    public void clearPlayer() {
        youtubePlayer.state = YouTubePlayer.PlayerState.UNSTARTED;
        youtubePlayer.muted = false;
        if (youtubePlayer.view instanceof chat.fragment.VideoFragment) {
            chat.fragment.VideoFragment view = (chat.fragment.VideoFragment) youtubePlayer.view;
            view.stopVideo();
            view.unloadPlayer();
        }
        refreshPlayer();
    }

    /** A new player page is put on the video screen (load); advance moves the playlist on first. */
    public void reloadPlayer(boolean load, boolean advance) {
        if (advance) {
            youtubePlayer.playNext();
        }
        if (load && youtubePlayer.view instanceof chat.fragment.VideoFragment) {
            ((chat.fragment.VideoFragment) youtubePlayer.view).loadPlayer();
        }
        refreshPlayer();
    }

    /** The playlist's current video is loaded into the player page. */
    public void startPlayback() {
        if (youtubePlayer.view instanceof chat.fragment.VideoFragment && youtubePlayer.hasCurrentItem()) {
            ((chat.fragment.VideoFragment) youtubePlayer.view).loadVideo();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Transmit profiles and the engine's capture input
    // ---------------------------------------------------------------------------------------

    /** The media side of the engine as the capture screens see it. */
    public static class Media {
        /** The transmit profiles; its voiceEngine is the engine (heartEngine.engine) once connected. */
        public final app.client.media.ProfileManager profiles = new app.client.media.ProfileManager();
    }

    public final Media media = new Media();

    /** The transmit profile chosen (or the default one). */
    public app.client.media.ProfileManager.CaptureSizeProvider currentTxProfile() {
        return media.profiles.getCurrentSize(settings.txHighQuality);
    }

    /**
     * The profile the user picked: stored ("default_tx_profile_isx_key") and handed to the
     * engine's video transmission.
     */
    public void setTxProfile(app.client.media.ProfileManager.CaptureSizeProvider profile) {
        ChatDatabase.instance.setIntSetting("default_tx_profile_isx_key", profile.index);
        settings.txProfile = profile.index;
        if (heartEngine != null) {
            android.graphics.Point size = profile.getResolution(profile.resolutionId);
            heartEngine.engine.configVideoTx(size.x, size.y, profile.bitrate, profile.fps);
        }
    }

    /** The encoder can't keep the frame rate: the next smaller profile is used. */
    public void decreaseTxProfile() {
        app.client.media.ProfileManager.CaptureSizeProvider current = currentTxProfile();
        if (current.index > 0) {
            setTxProfile(media.profiles.getSizes(settings.txHighQuality).get(current.index - 1));
        }
    }

    /** A captured block of microphone samples goes to the engine while it transmits. */
    public void sendAudioFrame(app.media.AudioFrame frame) {
        if (heartEngine == null || !txEnabled || frame.samples == null) {
            return;
        }
        // 16-bit little-endian PCM, as the engine's own audio input delivers it.
        byte[] buffer = new byte[frame.size * 2];
        for (int i = 0; i < frame.size; i++) {
            buffer[2 * i] = (byte) frame.samples[i];
            buffer[2 * i + 1] = (byte) (frame.samples[i] >> 8);
        }
        int channels = Math.max(frame.channels, 1);
        heartEngine.engine.onAudioCaptured(buffer, channels, frame.size / channels, frame.bytesPerSample, frame.sampleRate);
    }

    // ---------------------------------------------------------------------------------------
    // Main screen: badge, file cleaner, time
    // ---------------------------------------------------------------------------------------

    /**
     * The files received by file transfer get their deletion scheduled at their expiry (the
     * expired ones are removed at once by ExpiredFilesCleaner).
     */
    public void startFileCleaner() {
        long now = System.currentTimeMillis();
        for (app.channel.model.FileEntry entry : ChatDatabase.instance.getFileTransfers()) {
            if (entry.expiration > now) {
                FileTransferController.scheduleFileDeletion(context, entry);
            }
        }
    }

    /**
     * With nothing left unread (private messages and call invites), the app's message
     * notifications are removed.
     */
    public void updateNotificationBadge() {
        int unread = 0;
        for (app.channel.model.Conversation conversation : ChatDatabase.instance.getChatList()) {
            unread += ChatDatabase.instance.countPendingMessagesForUser(conversation.targetId);
        }
        if (unread == 0 && !ChatDatabase.instance.hasPendingInvites()) {
            notificationManager.cancelAll();
        }
    }

    /** The device clock changed: the offset to the server clock is measured again by a sync. */
    public void syncTime() {
        startSync();
    }

    // ---------------------------------------------------------------------------------------
    // Calls (CallActivity, MyIncomingCallActivity, invites from links and notifications)
    // ---------------------------------------------------------------------------------------

    /** Users this device calls (an outgoing call), in the order invited; empty for a call answered. */
    public final List<String> callees = new CopyOnWriteArrayList<>();

    /** Group called by this device (a group call), else null. */
    public String callGroup;

    /** Call-screen toggles: camera off, speaker muted, sound of the others played. */
    public boolean cameraOff;
    public boolean speakerMuted;
    public boolean audioOutputEnabled = true;

    /** The call screen restarted the app from its launcher: it must not be done twice. */
    public boolean appClosing;

    /** Invite data kept for the call screen until it has entered its channel (it clears it then). */
    public Object pendingCallData;

    /** The call invite named by a share/invite link. */
    public String inviteId;

    /** Answer (false) or rejection (true) of the ringing call from the paired web chat (remote). */
    public boolean callCancelled;
    public boolean remoteCallIntent;

    /** The call log (MyNotificationListActivity) while it is open. */
    public Activity callLogActivity;

    /** Speakerphone, Bluetooth and headset routing of calls and voice messages. */
    public final AudioController audioController;

    /** Users invited to the current call whose phones still ring (until the ring timeout). */
    public static class CallState {
        public final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    }

    public final CallState callState = new CallState();

    /** Password of the channel being entered (a private call channel), null for a public one. */
    private String channelPassword;

    public String getChannelPassword() {
        return channelPassword;
    }

    public void setChannelPassword(String password) {
        this.channelPassword = password;
    }

    public void clearChannelPassword() {
        this.channelPassword = null;
    }

    /** This device started the current call. */
    public boolean isMyCall() {
        return !callees.isEmpty() || callGroup != null;
    }

    public int getCalleeCount() {
        return callees.size();
    }

    public String getFirstCallee() {
        return callees.isEmpty() ? null : callees.get(0);
    }

    /** Who started the call being answered: the owner of its channel, else the invite's source. */
    public String getCaller() {
        if (channelState.owner != null && !channelState.owner.isEmpty()) {
            return channelState.owner;
        }
        if (channelId != null) {
            for (CallInvite invite : ChatDatabase.instance.getInvitesByChannel(channelId)) {
                if (invite.source != null) {
                    return invite.source;
                }
            }
        }
        return null;
    }

    /** The group of a group call: the one called, or the group of the invite answered. */
    public String getGroupId() {
        if (callGroup != null) {
            return callGroup;
        }
        if (channelId != null) {
            for (CallInvite invite : ChatDatabase.instance.getInvitesByChannel(channelId)) {
                if (invite.group != null) {
                    return invite.group;
                }
            }
        }
        return null;
    }

    public String getChannelDisplayName() {
        return getChannelTitle(channelId);
    }

    /**
     * Calls users (one user, or one group): a new call channel ("...-c", a group's "...-g") is
     * opened on the call screen, which sends the invites once it is in the channel (startCall
     * with the topic). audioOnly is set by the caller before.
     */
    public void startCall(Activity activity, ArrayList<String> users) {
        if (users == null || users.isEmpty()) {
            return;
        }
        boolean group = users.size() == 1 && ChatDatabase.instance.getGroup(users.get(0)) != null;
        callees.clear();
        callees.addAll(users);
        callGroup = group ? users.get(0) : null;
        resetChannel();
        String channel = String.format(Locale.ENGLISH, "%s-%s%s", getNickname(),
                Long.toString(getServerTime(), 36), group ? "-g" : "-c");
        setChannelName(channel);
        isAudioCall = audioOnly;
        isVideoCall = !audioOnly;
        Intent intent = new Intent(activity, tv.ip.my.activities.CallActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channel);
        intent.putExtra("EXTRA_GROUP_CALL", group);
        intent.putExtra("EXTRA_MY_GROUP_CALL", group);
        intent.putExtra("EXTRA_CHANNEL_PRIVATE", privateChannel);
        activity.startActivity(intent);
    }

    /**
     * In the call channel: the callees are invited (POST message type "call") with the channel,
     * its password and the topic; ring keeps them pending until the ring timeout.
     */
    public void startCall(String topic, boolean invite, boolean ring) {
        if (callees.isEmpty() || channelId == null) {
            return;
        }
        if (invite && !settings.signalingDisabled) {
            servicesController.sendCallInvite(new ArrayList<>(callees), callGroup != null,
                    Math.abs(new java.util.Random().nextInt()), channelId, privateChannel ? channelPassword : null,
                    topic, audioOnly, getServerTime(), null);
        }
        if (ring) {
            callState.pending.addAll(callees);
        }
    }

    /** The callees had their time to ring. */
    public void onRingTimeout() {
        callState.pending.clear();
    }

    /** The engine reports the channel entered: it is the current one and its invites are done. */
    public void onChannelEntered(String channel) {
        setChannelName(channel);
        removeCallInvite(channel);
    }

    /** The caller hangs up: the call channel is closed for everyone and left. */
    public void hangUpCall() {
        if (heartEngine != null && channelId != null) {
            heartEngine.engine.requestCloseChannel(channelId, "");
            heartEngine.engine.requestLeaveChannel();
        }
        callState.pending.clear();
        callees.clear();
        callGroup = null;
    }

    /**
     * Leaves the channel: stayInRoom keeps the realtime channel (the user goes on in its room),
     * retainChannelData keeps its state for re-entering it.
     */
    public void leaveChannel(boolean retainChannelData, boolean stayInRoom) {
        if (!stayInRoom && heartEngine != null) {
            heartEngine.engine.requestLeaveChannel();
        }
        if (!retainChannelData) {
            resetChannel();
        }
    }

    /** The call and its channel are forgotten. */
    public void clearChannelData() {
        resetChannel();
        channelPassword = null;
        callees.clear();
        callGroup = null;
        callState.pending.clear();
        pendingCallData = null;
        audioOnly = false;
        isAudioCall = false;
        isVideoCall = false;
    }

    public void onCallScreenDestroyed() {
        callState.pending.clear();
        channelMode = ChannelMode.EXIT_TRANSMISSION;
    }

    /** The call screen was the app's only screen (opened from a notification): the app is started again behind it. */
    public boolean shouldCloseApp(Activity callScreen) {
        return !appClosing && callScreen.isTaskRoot();
    }

    public void setAppClosing(boolean closing) {
        this.appClosing = closing;
    }

    /** The call screen is back: the engine gets the microphone, output and receive choices again. */
    public void refreshState() {
        if (heartEngine == null) {
            return;
        }
        if (micMuted) {
            heartEngine.engine.muteAudioEngine();
        } else {
            heartEngine.engine.unmuteAudioEngine();
        }
        heartEngine.engine.setVolume(audioOutputEnabled ? 1.0 : 0.0, 0);
        heartEngine.engine.requestSetAudioRx(audioRxEnabled);
        heartEngine.engine.requestSetVideoRx(videoRxEnabled && !audioOnly);
    }

    public void setAudioOutputEnabled(boolean enabled) {
        audioOutputEnabled = enabled;
        if (heartEngine != null) {
            heartEngine.engine.setVolume(enabled ? 1.0 : 0.0, 0);
        }
    }

    /** Asks the channel server which users send and receive media. */
    public void requestMediaState() {
        if (heartEngine != null) {
            heartEngine.engine.requestMediaState();
        }
    }

    /** The user starts transmitting: audio always, video with the chosen profile unless audio only. */
    public void initTransmission() {
        if (heartEngine == null) {
            return;
        }
        txEnabled = true;
        if (!audioOnly) {
            setTxProfile(currentTxProfile());
        }
        heartEngine.engine.startTx();
        // The engine asks usingJavaInputAudio: with the Java input the microphone is read here and
        // handed to it through sendAudioFrame.
        if (usingJavaInputAudio() && audioInput == null) {
            audioInput = new app.video.texture.AudioInput(AudioController.AudioMode.IN_COMMUNICATION, 22050);
            audioInput.thread = new Thread(new app.video.texture.AudioThread(audioInput));
            audioInput.thread.start();
        }
    }

    /** The Java microphone capture while transmitting with the Java audio input, else null. */
    public app.video.texture.AudioInput audioInput;

    public void stopTransmission() {
        txEnabled = false;
        if (audioInput != null) {
            audioInput.stopCapture();
            audioInput = null;
        }
        if (heartEngine != null) {
            heartEngine.engine.stopTx();
        }
    }

    /** This user transmits: the engine's own transmission, or another user's live collaboration. */
    public boolean isUserTransmitting(String nick) {
        if (nick != null && nick.equalsIgnoreCase(getNickname())) {
            return isTxRunning();
        }
        return isCollaboratorLive(nick);
    }

    /** Shares the call's link (the app's share/call or share/videocall path with channel and password). */
    public void shareChannel(Activity activity) {
        if (channelId == null) {
            return;
        }
        String link = String.format(Locale.ENGLISH, "%s/s/%s/%s%s", settings.webViewUrl,
                audioOnly ? "call" : "videocall", android.net.Uri.encode(channelId),
                privateChannel && channelPassword != null ? "/" + android.net.Uri.encode(channelPassword) : "");
        shareText(activity, link);
    }

    /** The caller of an invite not answered (timeout, no permission) is told that the user can't take it. */
    public void notifyMissed(String source) {
        if (source != null) {
            sendChatEvent("USERBUSY", source, false);
        }
    }

    /** The call was answered: the call log it was answered from is closed. */
    public void closeCallLog() {
        if (callLogActivity != null && !callLogActivity.isFinishing()) {
            callLogActivity.finish();
        }
        callLogActivity = null;
    }

    /** The ringing ends (answered, rejected or missed); the web chat's answer is dropped with clearRemoteCallIntent. */
    public void endCallSession(boolean showMissed, boolean clearRemoteCallIntent) {
        // Rejected here (or by the paired web chat), not cancelled by the caller: the caller's call
        // screen is told the user is busy, as on a ring timeout.
        if (showMissed && (!clearRemoteCallIntent || callCancelled)) {
            CallInvite ringing = null;
            for (CallInvite invite : ChatDatabase.instance.getInvites()) {
                if (invite.status == 0 && (invite.callMode == 2 || invite.callMode == 3)
                        && (ringing == null || invite.timestamp > ringing.timestamp)) {
                    ringing = invite;
                }
            }
            if (ringing != null) {
                notifyMissed(ringing.source);
            }
        }
        callCancelled = false;
        if (clearRemoteCallIntent) {
            remoteCallIntent = false;
        }
        if (showMissed) {
            for (ControllerListener listener : controllerListeners) {
                if (listener != null) {
                    listener.onConversationChanged();
                }
            }
        }
    }

    /** The paired web chat answered (false) or rejected (true) the ringing call. */
    public void setCallCancelled(boolean cancelled, boolean remote) {
        this.callCancelled = cancelled;
        this.remoteCallIntent = remote;
    }

    /** A share/invite link names a call invite: it waits (pendingInvite) for the user to answer it. */
    public void setInviteId(String id) {
        this.inviteId = id;
        CallInvite invite = id != null ? ChatDatabase.instance.getInviteById(id) : null;
        if (invite != null) {
            pendingInvite = invite;
        }
    }

    /** Enters a channel on the realtime server (its password, when it has one). */
    public void enterChannel(String channel) {
        enterChannelWithPassword(channel, null);
    }

    public void enterChannelWithPassword(String channel, String password) {
        if (heartEngine == null) {
            connectEngine();
        }
        if (heartEngine != null && channel != null) {
            heartEngine.engine.requestEnterChannel(channel, password, getNickname(), false, true);
        }
    }

    /** The call channel of an invite opened from its notification (channelId) is opened, unless the invite was cancelled. */
    public void joinChannel(boolean cancelled, boolean ghost) {
        if (cancelled || channelId == null) {
            return;
        }
        removeCallInvite(channelId);
        Intent intent = new Intent("REQUEST_ENTER_CHANNEL");
        intent.putExtra("EXTRA_CHANNEL", channelId);
        intent.putExtra("EXTRA_GHOST", ghost);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Joins the chat of a channel already entered (its room beside the public chat): its messages
     * after that sequence are asked for from the messages service (path).
     */
    public void joinChannel(String channel, long fromSequence, String path) {
        if (channel != null) {
            requestMessages(channel, fromSequence, path);
        }
    }

    /** The history of a channel or room (NOTIFICATION_GET_CHANNEL_MESSAGES) after that sequence. */
    public void requestMessages(String channel, long fromSequence, String path) {
        requestHistory(channel, String.format(Locale.ENGLISH, "&after=%d&path=%s", fromSequence, android.net.Uri.encode(path)), 0L);
    }

    /** The older history of a channel, before that sequence. */
    public void requestMessagesBefore(String channel, long beforeSequence, String path) {
        requestHistory(channel, String.format(Locale.ENGLISH, "&before=%d&path=%s", beforeSequence, android.net.Uri.encode(path)), beforeSequence);
    }

    /** The channel's reply (getChannelProfile) gives the URL of its messages, channel_url (with its query). */
    private void requestHistory(final String channel, final String query, final long before) {
        servicesController.getChannelProfile(channel, new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType type) {
                JSONObject body = response instanceof JSONObject ? ((JSONObject) response).optJSONObject("body") : null;
                String url = body != null ? body.optString("channel_url", "") : "";
                servicesController.getChannelMessages(url.isEmpty() ? url : url + query, new JsonResponseCallback() {
                    @Override
                    public void onResponseSuccess(final Object page, Notification.NotificationType type) {
                        mediaHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showHistory(channel, page, before);
                            }
                        });
                    }
                });
            }
        });
    }

    /** A page of the history ({body: {messages: [{seq, source, text, ts}]}}): its lines as the channel's chat
     *  notifications, then its size and the sequence it was asked before (0: the newest page). */
    private void showHistory(String channel, Object page, long before) {
        JSONObject body = page instanceof JSONObject ? ((JSONObject) page).optJSONObject("body") : null;
        JSONArray lines = body != null ? body.optJSONArray("messages") : null;
        int count = lines == null ? 0 : lines.length();
        for (int i = 0; i < count; i++) {
            JSONObject line = lines.optJSONObject(i);
            Notification notification = new Notification();
            notification.type = Notification.NotificationType.NOTIFICATION_CHAT;
            notification.channel = notification.chatTarget = channel;
            notification.sender = line.optString("source", "");
            notification.text = line.optString("text", "");
            notification.sequence = notification.sourceId = line.optLong("seq", 0L);
            notification.timestamp = line.optLong("ts", getServerTime());
            notification.direction = notification.sender.equalsIgnoreCase(getNickname())
                    ? Notification.NotificationDirection.NOTIFICATION_DIRECTION_SENT
                    : Notification.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED;
            notification.status = Notification.NotificationStatus.NOTIFICATION_STATUS_RECEIVED;
            notification.fromHistory = true;
            postNotification(notification);
        }
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onChatHistoryLoaded(channel, count, before);
            }
        }
    }

    /** A member asked to transmit (a pending, not yet live, collaboration). */
    public boolean hasRequestedMedia(String nick) {
        return nick != null && Boolean.FALSE.equals(collaborators.get(normalizeNick(nick).toLowerCase(Locale.ENGLISH)));
    }

    /** Viewers must be approved before they transmit: channels where voice is not given by itself. */
    public boolean requiresApproval() {
        return !channelState.selfVoiceEnabled && !channelState.autoVoiceEnabled;
    }

    /** The user may ask to transmit: the channel takes media and the user is not transmitting or asking already. */
    public boolean canRequestMedia() {
        String nick = getNickname();
        return !channelState.textOnlyEnabled && !isCollaborator(nick) && !canTransmit();
    }

    // ---------------------------------------------------------------------------------------
    // WebChat and the invites inbox
    // ---------------------------------------------------------------------------------------

    /** WebChat switched on or off in its settings: switched off, the paired web session ends. */
    public void applyWebChatEnabled(boolean enabled) {
        if (!enabled && webChatController.hasSession()) {
            webChatController.logout(true);
        }
    }

    /** The web client read the chat with this target: its message notification goes. */
    public void removeTarget(String target) {
        notificationManager.cancel(target.hashCode());
        updateNotificationBadge();
    }

    /** Group call channels are named "...-g". */
    public boolean isGroupChannel(String channel) {
        return channel != null && channel.endsWith("-g");
    }

    /** Classes are rooms. */
    public boolean isClassChannel(String channel) {
        return isRoomId(channel);
    }

    // ---------------------------------------------------------------------------------------
    // Presence and chat events from the realtime server
    // ---------------------------------------------------------------------------------------

    /** Client of the cloud services (files, player, playlists, recorder) over the engine. */
    public final cloud.dortavo.ApiClient apiClient = new cloud.dortavo.ApiClient(this);

    /** Users the realtime server reports online, and those typing or recording a voice message to this user. */
    public final Set<String> onlineUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> typingUsers = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> recordingUsers = Collections.synchronizedSet(new HashSet<String>());

    public boolean isOnline(String nick) {
        return nick != null && onlineUsers.contains(nick.toLowerCase(Locale.ENGLISH));
    }

    public boolean isTyping(String nick) {
        return nick != null && typingUsers.contains(nick.toLowerCase(Locale.ENGLISH));
    }

    public boolean isRecording(String nick) {
        return nick != null && recordingUsers.contains(nick.toLowerCase(Locale.ENGLISH));
    }

    /**
     * The engine's messages that concern the whole app (on the main thread): private messages
     * are chat events (CTCP: TYPING/RECORDING start|stop, PRIVMSGACK/PRIVMSGREADACK id, USERBUSY,
     * or the answers of the cloud services), and the online state of the watched users.
     */
    private void handleEngineMessage(EngineMessage message) {
        JSONObject data = message.data;
        if (message.cmd == null || data == null) {
            return;
        }
        switch (message.cmd) {
            case "private_message": {
                String sender = data.optString("sender", null);
                String text = data.optString("message", "");
                if (sender == null) {
                    return;
                }
                if (sender.equalsIgnoreCase(apiClient.getOrigin()) && apiClient.onServiceMessage(text)) {
                    return;
                }
                Notification notification = new Notification();
                notification.type = Notification.NotificationType.NOTIFICATION_CTCP;
                notification.sender = sender;
                notification.targetUser = data.optString("target", getNickname());
                notification.message = text;
                notification.timestamp = data.optLong("ts", getServerTime());
                String[] words = text.split(" ");
                if (words.length > 1) {
                    try {
                        notification.id = Long.parseLong(words[1]);
                    } catch (NumberFormatException e) {
                        notification.id = data.optLong("id", 0L);
                    }
                }
                // A receipt (PRIVMSGACK / PRIVMSGREADACK / PRIVMSGERROR id) names the message by its
                // "sequence" (ChatMessage.toJson); the listeners get its local sequence.
                if (words.length > 1 && words[0].startsWith("PRIVMSG")) {
                    notification.id -= getSequenceOffset();
                    if (words[0].equals("PRIVMSGACK") || words[0].equals("PRIVMSGREADACK")) {
                        updateMessageStatus(notification.id, words[0].equals("PRIVMSGACK")
                                ? Notification.NotificationStatus.NOTIFICATION_STATUS_RECEIVED
                                : Notification.NotificationStatus.NOTIFICATION_STATUS_READ);
                    }
                }
                String key = sender.toLowerCase(Locale.ENGLISH);
                if (words.length > 1 && (words[0].equalsIgnoreCase("TYPING") || words[0].equalsIgnoreCase("RECORDING"))) {
                    Set<String> users = words[0].equalsIgnoreCase("TYPING") ? typingUsers : recordingUsers;
                    if (words[1].equalsIgnoreCase("start")) {
                        users.add(key);
                    } else {
                        users.remove(key);
                    }
                }
                postNotification(notification);
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onChatNotification(notification);
                    }
                }
                break;
            }
            case "public_message": {
                // A line of the channel's public chat (the sender's own comes back too): a chat
                // notification of that channel, for the channel screen's chat.
                String sender = data.optString("sender", null);
                if (sender == null || ((isOwner(sender) || isOperator(sender))
                        && onChannelCommand(data.optString("channel", null), data.optString("message", "")))) {
                    return;
                }
                Notification notification = new Notification();
                notification.type = Notification.NotificationType.NOTIFICATION_CHAT;
                notification.channel = data.optString("channel", channelId);
                notification.chatTarget = notification.channel;
                notification.sender = sender;
                notification.text = data.optString("message", "");
                notification.sourceId = data.optLong("id", 0L);
                notification.timestamp = data.optLong("ts", getServerTime());
                notification.direction = sender.equalsIgnoreCase(getNickname())
                        ? Notification.NotificationDirection.NOTIFICATION_DIRECTION_SENT
                        : Notification.NotificationDirection.NOTIFICATION_DIRECTION_RECEIVED;
                notification.status = Notification.NotificationStatus.NOTIFICATION_STATUS_RECEIVED;
                notification.fromSelf = notification.direction == Notification.NotificationDirection.NOTIFICATION_DIRECTION_SENT;
                notification.id = notification.sourceId;
                notification.deduplicate = data.has("id");
                postNotification(notification);
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onNewMessage(true, true, false, notification.channel);
                    }
                }
                break;
            }
            case "im_user":
            case "im_user_online":
                setUserOnline(data.optString("user", null), data.optBoolean("online", false));
                break;
            case "online_users": {
                JSONArray users = data.optJSONArray("users");
                List<String> online = new ArrayList<>();
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null) {
                        setUserOnline(user.optString("user", null), user.optBoolean("online", false));
                        if (user.optBoolean("online", false)) {
                            online.add(user.optString("user"));
                        }
                    }
                }
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onOnlineUsersChanged(online);
                    }
                }
                break;
            }
            default:
                handleChannelMessage(message);
                break;
        }
    }

    /**
     * The channel's text commands: "POLL <ACTION> <json>" goes to the poll screen, "QUIZ <ACTION> <json>" (the quiz
     * session payload) to the quiz screen, both tagged with the channel. True when the text was such a command.
     */
    private boolean onChannelCommand(String channel, String text) {
        String[] words = text.split(" ", 3);
        if (channel == null || !channel.equalsIgnoreCase(channelId) || words.length < 3) {
            return false;
        }
        Intent intent;
        if (words[0].equals("POLL")) {
            intent = new Intent(context, tv.ip.my.activities.PollActivity.class).putExtra("command", text);
        } else if (words[0].equals("QUIZ")) {
            intent = new Intent(context, tv.ip.my.activities.QuizActivity.class).putExtra("session", words[2]);
        } else {
            return false;
        }
        intent.putExtra("tag", channel);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        return true;
    }

    private void setUserOnline(String nick, boolean online) {
        if (nick == null) {
            return;
        }
        String key = nick.toLowerCase(Locale.ENGLISH);
        boolean changed = online ? onlineUsers.add(key) : onlineUsers.remove(key);
        if (!online) {
            typingUsers.remove(key);
            recordingUsers.remove(key);
        }
        if (!changed) {
            return;
        }
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                if (online) {
                    listener.onUserOnline(nick);
                } else {
                    listener.onUserOffline(nick);
                }
            }
        }
    }

    /** The user shows as online to the others ("privacy_appear_online_key", on by default). */
    public boolean appearOnline = true;

    /** Online or invisible (user mode +i) on the realtime server. */
    public void updateOnlinePresence(boolean visible) {
        appearOnline = visible;
        if (heartEngine != null) {
            heartEngine.engine.requestSetUserMode(visible ? "-i" : "+i");
        }
    }

    /** Read receipts go to people (not bots) while the user shows as online. */
    public boolean isReadReceiptEnabled(String nick) {
        return appearOnline && nick != null && !ChatDatabase.instance.isBot(nick);
    }

    /** Tells a user what became of its message (PRIVMSGACK / PRIVMSGREADACK / PRIVMSGERROR with its id). */
    public void sendMessageStatus(String target, long sourceId, Notification.NotificationStatus status, boolean storable) {
        String event;
        switch (status) {
            case NOTIFICATION_STATUS_READ:
                event = "PRIVMSGREADACK";
                break;
            case NOTIFICATION_STATUS_ERROR:
                event = "PRIVMSGERROR";
                break;
            default:
                event = "PRIVMSGACK";
                break;
        }
        sendChatEvent(String.format(Locale.ENGLISH, "%s %d", event, sourceId), target, storable);
    }

    /**
     * Incoming messages shown on screen are read: stored with the read status and, with confirm,
     * confirmed to the server (POST /device/{id}/message/confirm).
     */
    public void markMessagesRead(ArrayList<ChatMessage> messages, boolean confirm) {
        List<JSONObject> confirmations = new ArrayList<>();
        for (ChatMessage message : messages) {
            message.status = Notification.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal();
            ChatDatabase.instance.setPrivateMessageStatus(message.sequence, message.status);
            try {
                JSONObject json = new JSONObject();
                json.put("sequence", message.sourceId);
                json.put("status", "read");
                confirmations.add(json);
            } catch (org.json.JSONException e) {
                AppLog.logException(e);
            }
        }
        if (confirm && !confirmations.isEmpty()) {
            servicesController.confirmMessages(confirmations, servicesController.defaultResponseListener);
        }
        refreshUnread();
    }

    /** The unread badge of the conversations tab is counted again. */
    public void refreshUnread() {
        if (currentActivity instanceof tv.ip.my.activities.MyMainActivity) {
            ((tv.ip.my.activities.MyMainActivity) currentActivity).scheduleBadgeUpdate(false);
        }
    }

    /** A conversation changed (its last message, or it was removed): the conversation lists redraw. */
    public void updateConversation(String target, Notification last) {
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onConversationChanged();
            }
        }
        refreshUnread();
    }

    /** A message of a group's channel reaches the chat screens as a chat notification of that channel. */
    public void dispatchChannelMessage(String channel, Notification notification) {
        notification.channel = channel;
        for (ControllerListener listener : controllerListeners) {
            if (listener != null) {
                listener.onChatNotification(notification);
            }
        }
    }

    /** A private chat is opened: its user is watched on the realtime server (online, typing). */
    public void openChat(String chatId) {
        if (chatId == null) {
            return;
        }
        controller.chatId = chatId;
        if (!imUsers.contains(chatId)) {
            imUsers.add(chatId);
        }
        if (heartEngine != null) {
            heartEngine.engine.requestAddImUser(chatId);
        }
    }

    /** The other user of a private chat: its profile is asked for (name, avatar, relation). */
    public void loadChat(String chatId) {
        if (chatId != null) {
            servicesController.getUserBasicProfile(chatId, null);
        }
        openChat(chatId);
    }

    // ---------------------------------------------------------------------------------------
    // Voice messages and media on the chat screens
    // ---------------------------------------------------------------------------------------

    /** Voice messages play on the earpiece (earpieceMode) unless a headset or Bluetooth takes the sound. */
    public boolean earpieceMode;

    public boolean isEarpieceMode() {
        return earpieceMode && !audioController.isConnected();
    }

    /** A voice message is recorded: the channel player and the engine's sound pause. */
    public void prepareRecording() {
        youtubePlayer.pause();
        if (heartEngine != null) {
            heartEngine.engine.pauseAudioEngine();
        }
    }

    /** Recording or playing ended: normal audio mode, the user's speaker choice and the engine's sound again. */
    public void resetAudio() {
        audioController.audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
        audioController.audioManager.setSpeakerphoneOn(audioController.speakerOn);
        if (heartEngine != null) {
            heartEngine.engine.resumeAudioEngine();
        }
    }

    /** The link shared last opens a call (callLink) or a chat (chatLink). */
    public boolean callLink;
    public boolean chatLink;

    /** Conversations older than this (start of day, server time) show their date rather than their time. */
    public long getCutoffSetting() {
        return getServerTime();
    }

    /** A blocked user (by this user, "blocked" in the user table). */
    public boolean isBlockedNick(String nick) {
        return nick != null && ChatDatabase.instance.isChatBlocked(nick);
    }

    /** Camera presence (+C / -C) is a user mode on the realtime server. */
    public void sendCameraStatus(String mode) {
        if (heartEngine != null) {
            heartEngine.engine.requestSetUserMode(mode);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Settings-based flags of the screens
    // ---------------------------------------------------------------------------------------

    /** Web pages open only on the whitelisted hosts for ordinary users (staff may open any). */
    public boolean isWhitelistEnabled() {
        return isRestrictedMode();
    }

    /** The labs options are in use (staff, or a start/network command set): the labs screen opens without asking. */
    public boolean labsEnabled;

    /** The account's state as the server reports it: locked (it may not chat), enabled (a full account whose phone may be synced). */
    public static class Profile {
        public boolean locked;
        public boolean enabled;
    }

    public final Profile profile = new Profile();

    /** The device: tablets keep the user's orientation. */
    public static class Account {
        public final boolean isTablet;

        Account(Context context) {
            isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
    }

    public Account account;

    /** The realtime connection: the servers it uses (changed in place by the server settings) and the nick its commands go to. */
    public static class Connection {
        public final app.channel.model.ServerAddress address;
        public String output;

        Connection(app.channel.model.ServerAddress address, String output) {
            this.address = address;
            this.output = output;
        }
    }

    public Connection connection;

    /** Number of the last command sent to the channel service (each one counts up). */
    public int commandCounter;

    // ---------------------------------------------------------------------------------------
    // Channel modes, push, classes, media of the viewers
    // ---------------------------------------------------------------------------------------

    /** Sets (+X) or clears (-X) a channel mode with its value, e.g. "+C" with the playlist/windows JSON. */
    public void setChannelMode(String channel, String mode, String value) {
        if (heartEngine != null && channel != null) {
            heartEngine.engine.requestSetChannelMode(channel, mode, value);
        }
    }

    /** Clears the tribune time limit of the current channel (a limit of 0). */
    public void reset() {
        if (channelId != null && !channelId.isEmpty()) {
            sendChatEvent(String.format(Locale.ENGLISH, "TRIBUNE_ENABLE %d #%s %d", ++commandCounter, channelId, 0),
                    connection.output, false);
        }
    }

    /** Push registration: the push topics and token are asked for again (force drops the stored tokens first). */
    public class PushManager {
        public void refresh(boolean force) throws org.json.JSONException {
            if (force) {
                resetPushState();
            }
            if (isLoggedIn()) {
                new SnsTopicsRequestTask(AppContext.this).run();
            }
        }
    }

    public final PushManager pushManager = new PushManager();

    /** The classes (rooms) list is asked for again from its first page; notify tells the screens a refresh was asked. */
    public void loadClasses(String nick, boolean refresh, boolean notify) {
        if (refresh) {
            roomCache.lastLoadTime = 0;
        }
        sendRoomListRequest(0, null);
        if (notify) {
            for (ControllerListener listener : controllerListeners) {
                if (listener != null) {
                    listener.onRefreshRequested();
                }
            }
        }
    }

    /** Screen recording is allowed to users who may transmit in the channel. */
    public boolean isRecordingEnabled() {
        return canTransmit();
    }

    /** The video screen shows a channel opened on its own (a single-auth/SIP launch), without its room. */
    public boolean isStandalone() {
        return sipChannel != null && sipChannel.equalsIgnoreCase(channelId);
    }

    /** The channel's room (its chat) may be opened: channels with free chat. */
    public boolean canShowRoom() {
        return channelState.freeChatEnabled;
    }

    /** The user follows the current channel's push topic (set when a channel is named). */
    public boolean isSubscribedFlag;

    /** The app's media session (its own playback), released when another player takes over. */
    public android.media.session.MediaSession mediaSession;

    /** The app's own playback pauses (channel player and engine sound). */
    public void pauseMedia() {
        youtubePlayer.pause();
        if (heartEngine != null) {
            heartEngine.engine.pauseAudioEngine();
        }
    }

    public void setMediaActive(boolean active) {
        if (mediaSession == null) {
            mediaSession = new android.media.session.MediaSession(context, "AppContext");
        }
        try {
            mediaSession.setActive(active);
        } catch (IllegalStateException released) {
            mediaSession = new android.media.session.MediaSession(context, "AppContext");
            mediaSession.setActive(active);
        }
    }

    /** A matched user (matches poll) is kept in the user table, as a realtime user, when it is not known yet. */
    public static void registerMatch(String nick) {
        if (nick != null && ChatDatabase.instance != null && ChatDatabase.instance.getUser(nick) == null) {
            ChatDatabase.instance.setIrmUser(nick, true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // The current channel's users and its events from the realtime server
    // ---------------------------------------------------------------------------------------

    /** Users of the current channel (user_list / join / part), channelKey = nick, unread = media id. */
    public final List<app.channel.model.ChannelItem> channels = new CopyOnWriteArrayList<>();

    public app.channel.model.ChannelItem findChannelItem(String nick) {
        if (nick == null) {
            return null;
        }
        for (app.channel.model.ChannelItem item : channels) {
            if (nick.equalsIgnoreCase(item.channelKey)) {
                return item;
            }
        }
        return null;
    }

    private app.channel.model.ChannelItem channelItemFromJson(JSONObject user) {
        app.channel.model.ChannelItem item = new app.channel.model.ChannelItem(user.optString("user"));
        item.sortName = item.channelKey.toLowerCase(Locale.ENGLISH);
        item.title = item.channelKey;
        item.online = user.optBoolean("tx", false);
        item.locked = user.optBoolean("muted", false);
        item.starred = user.optBoolean("owner", false) || user.optBoolean("op", false);
        item.favorite = user.optBoolean("voice", false);
        item.mediaVoice = user.optBoolean("audio", false);
        item.visible = user.optBoolean("video", false);
        item.unread = user.optInt("media_id", 0);
        return item;
    }

    /**
     * The media of the channel (media_state) as the video and conference screens read them: the
     * users transmitting, starred with a camera stream whose media id is in unread, mediaVoice with
     * audio (count and favorite are the shared app or YouTube stream, which the engine does not send).
     */
    private List<app.channel.model.ChannelItem> mediaItemsFromJson(JSONArray users) {
        List<app.channel.model.ChannelItem> media = new ArrayList<>();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null || !user.optBoolean("tx", false)) {
                continue;
            }
            app.channel.model.ChannelItem item = new app.channel.model.ChannelItem(user.optString("user"));
            item.sortName = item.channelKey.toLowerCase(Locale.ENGLISH);
            item.title = item.channelKey;
            item.online = true;
            item.starred = user.optBoolean("video", false);
            item.mediaVoice = user.optBoolean("audio", false);
            item.unread = user.optInt("media_id", 0);
            media.add(item);
        }
        return media;
    }

    /** The channel's modes (owner, operators, voice, key, flags) as the server lists them. */
    private void applyChannelModes(JSONArray modes) {
        for (int i = 0; modes != null && i < modes.length(); i++) {
            JSONObject mode = modes.optJSONObject(i);
            if (mode != null) {
                channelState.applyOption(mode.optString("flag"), mode.optString("value", ""));
            }
        }
    }

    /** Mode C (the channel's YouTube playlist "yt" and window layout "wf") goes to the player and the video screen. */
    private void applySharedMode() {
        String shared = channelState.playlistEnabled ? channelState.playlistData : null;
        youtubePlayer.updatePlaylist(shared);
        focusedWindowInfo.updateFromJson(shared);
    }

    private void setChannelUsers(JSONArray users) {
        channels.clear();
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null) {
                channels.add(channelItemFromJson(user));
                setCollaborationFromUser(user);
            }
        }
    }

    private void setCollaborationFromUser(JSONObject user) {
        String nick = user.optString("user", null);
        if (nick != null && user.optBoolean("voice", false) && !user.optBoolean("owner", false) && !user.optBoolean("op", false)) {
            setCollaboration(nick, true, user.optBoolean("tx", false));
        }
    }

    /** The channel events of the engine (main thread): entering, users, modes, topic, kicks. */
    private void handleChannelMessage(EngineMessage message) {
        JSONObject data = message.data;
        String channel = data.optString("channel", null);
        switch (message.cmd) {
            case "channel_entered": {
                // The server's modes are the whole state of the channel entered.
                channelState.initialize();
                setChannelName(channel);
                channelState.owner = data.optString("owner", channelState.owner);
                applyChannelModes(data.optJSONArray("modes"));
                applySharedMode();
                setChannelUsers(data.optJSONArray("users"));
                // 100: entered with the right to transmit (owner, operator, voice, or a call), 0: as a viewer.
                int code = canTransmit() || isInCall() ? 100 : 0;
                int voiced = 0;
                for (app.channel.model.ChannelItem item : channels) {
                    if (item.favorite || item.starred) {
                        voiced++;
                    }
                }
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onEnterChannel(channel, code, voiced, 0);
                        listener.onUserList(new ArrayList<>(channels));
                    }
                }
                break;
            }
            case "channel_modes": {
                // The answer to requestChannelModes: the screens apply the modes now set (a call starts
                // transmitting once its user is voiced).
                applyChannelModes(data.optJSONArray("modes"));
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onChannelMode(false, false, null, null);
                    }
                }
                break;
            }
            case "enter_channel_failed": {
                String reason = data.optString("reason", "");
                int code = reason.equals("banned") ? 1 : reason.equals("bad_key") ? 2 : 3;
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onEnterChannel(channel, code, 0, 0);
                    }
                }
                break;
            }
            case "user_list":
            case "media_state": {
                if (channel != null && !channel.equalsIgnoreCase(channelId)) {
                    return;
                }
                setChannelUsers(data.optJSONArray("users"));
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        if (message.cmd.equals("user_list")) {
                            listener.onUserList(new ArrayList<>(channels));
                        } else {
                            listener.onMediaStateChange(mediaItemsFromJson(data.optJSONArray("users")));
                        }
                    }
                }
                break;
            }
            case "join": {
                String nick = data.optString("user", null);
                if (nick != null && findChannelItem(nick) == null) {
                    JSONObject user = new JSONObject();
                    try {
                        user.put("user", nick);
                    } catch (org.json.JSONException e) {
                        AppLog.logException(e);
                    }
                    channels.add(channelItemFromJson(user));
                }
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onUserJoin(nick);
                    }
                }
                break;
            }
            case "part":
            case "kick": {
                String nick = data.optString("user", null);
                app.channel.model.ChannelItem item = findChannelItem(nick);
                if (item != null) {
                    channels.remove(item);
                }
                setCollaboration(nick, false, false);
                Notification.ChannelLeftReason reason = message.cmd.equals("kick")
                        ? Notification.ChannelLeftReason.KICKED : Notification.ChannelLeftReason.LEFT;
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onUserLeave(nick, reason);
                        if (reason == Notification.ChannelLeftReason.KICKED && nick != null && nick.equalsIgnoreCase(getNickname())) {
                            listener.onKicked(channel, data.optString("by", ""));
                        }
                    }
                }
                break;
            }
            case "mode": {
                JSONArray changes = data.optJSONArray("changes");
                for (int i = 0; changes != null && i < changes.length(); i++) {
                    JSONObject change = changes.optJSONObject(i);
                    if (change == null) {
                        continue;
                    }
                    boolean set = change.optBoolean("set", true);
                    String flag = change.optString("flag");
                    String value = change.optString("value", "");
                    if (set) {
                        channelState.applyOption(flag, value);
                    } else {
                        channelState.clearOption(flag, value);
                    }
                    if (flag.equals("C")) {
                        applySharedMode();
                    }
                    for (ControllerListener listener : controllerListeners) {
                        if (listener != null) {
                            listener.onChannelMode(set, !set, flag, value);
                        }
                    }
                    // The user's own voice or operator right changed: the screens start or stop its transmission.
                    if ((flag.equals("v") || flag.equals("o")) && value.equalsIgnoreCase(getNickname())) {
                        boolean enabled = canTransmit();
                        for (ControllerListener listener : controllerListeners) {
                            if (listener != null) {
                                listener.onTxStateChange(enabled, flag.equals("v"));
                            }
                        }
                    }
                }
                break;
            }
            case "topic": {
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onTopicChanged(data.optString("topic", ""));
                    }
                }
                break;
            }
            case "ban_list":
            case "chat_mute_users": {
                // The names the ban list or the muted users page asked for.
                if (channel != null && !channel.equalsIgnoreCase(channelId)) {
                    return;
                }
                JSONArray users = data.optJSONArray("users");
                List<String> names = new ArrayList<>();
                for (int i = 0; users != null && i < users.length(); i++) {
                    names.add(users.optString(i));
                }
                for (ControllerListener listener : controllerListeners) {
                    if (listener != null) {
                        listener.onNamesChanged(names);
                    }
                }
                break;
            }
            case "channel_closed": {
                // The owner closed the channel: the screens showing it close.
                if (channel != null && channel.equalsIgnoreCase(channelId)) {
                    for (ControllerListener listener : controllerListeners) {
                        if (listener != null) {
                            listener.onNeedClose();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Player statistics, the player's current item, chat preferences
    // ---------------------------------------------------------------------------------------

    /** Decoder details of the received media, added to the engine's statistics text. */
    public app.channel.model.PlayerStats stats;

    /** The playlist's current item, and whether the player plays. */
    public app.youtube.player.PlaylistItem getCurrent() {
        return youtubePlayer.getCurrentItem();
    }

    public boolean isActive() {
        return youtubePlayer.state == YouTubePlayer.PlayerState.PLAYING;
    }

    /** Loads an item again into the player (advance: the next one), and plays it unless paused. */
    public void load(app.youtube.player.PlaylistItem item, boolean advance, boolean paused) {
        reloadPlayer(item != null, advance);
        if (!paused) {
            startPlayback();
        }
    }

    /** The chat screens' preferences: private chats closed to everyone, chat links opening in the app. */
    public class Preferences {
        /** "privacy_private_chat_key" 2: nobody may chat privately with the user. */
        public boolean restrictPrivate;

        /** Chat links open in the app, except on a TV tuner (no chat screens there). */
        public boolean isEnabled() {
            return !settings.isTvTuner;
        }
    }

    public final Preferences preferences = new Preferences();

    // ---------------------------------------------------------------------------------------
    // Support chats and proposals of the channel chat
    // ---------------------------------------------------------------------------------------

    /** A support chat (the CSS, PPCS and ACS bots): support staff moderate it. */
    public static class SupportChat {
        public final String nick;
        public boolean canModerate;

        public SupportChat(String nick, boolean canModerate) {
            this.nick = nick;
            this.canModerate = canModerate;
        }
    }

    /** The support chats by their id (the bot nicks of the settings), filled when the session starts. */
    public final Map<String, SupportChat> supportChats = Collections.synchronizedMap(new java.util.TreeMap<String, SupportChat>(String.CASE_INSENSITIVE_ORDER));

    private void loadSupportChats() {
        supportChats.clear();
        for (String nick : new String[]{settings.cssNick, settings.ppcsNick, settings.acsNick}) {
            if (nick != null && !nick.isEmpty()) {
                supportChats.put(nick, new SupportChat(nick, settings.isSupportStaff()));
            }
        }
    }

    /** The channel takes proposals (its interactive mode) while the user is in it. */
    public boolean isProposalChannel(String channel) {
        return channel != null && channel.equalsIgnoreCase(channelId) && channelState.interactiveEnabled;
    }

    // ---------------------------------------------------------------------------------------
    // The video screen's media and layout
    // ---------------------------------------------------------------------------------------

    /** The video screen showing the channel's media (owner) and who listens to its media selection. */
    public static class MediaRegistry {
        public chat.fragment.VideoFragment owner;
        public ControllerListener listener;

        /** A media (a user's camera) is selected on the video screen. */
        public boolean hasSelection() {
            return owner != null && owner.selectedMediaId != null && owner.isMediaSelected;
        }
    }

    public final MediaRegistry mediaRegistry = new MediaRegistry();

    /** Layout choices of the video screen: several picture-in-picture windows ("multi_pip_enabled_key", on by default). */
    public static class LayoutSettings {
        public boolean multiPipEnabled = true;
    }

    public final LayoutSettings layoutSettings = new LayoutSettings();

    /** Held playlist entries that keep the YouTube player locked (see YouTubePlayer.updatePlaylist). */
    public final app.youtube.player.PlaylistCache playlistCache = new app.youtube.player.PlaylistCache();

    // ---------------------------------------------------------------------------------------
    // The private chat in front
    // ---------------------------------------------------------------------------------------

    /** The private chat opened last (openChat): whether it may be written to, and how its list pages. */
    public static class ChatController {
        /** Older messages are loaded while the list rests at its top, not only while it scrolls. */
        public boolean loadOnIdleScroll = true;
        public String chatId;

        /** A locked group, or a user whose privacy settings or block keep this user from chatting. */
        public boolean isChatLocked() {
            if (chatId == null) {
                return false;
            }
            if (ChatDatabase.instance.getGroup(chatId) != null) {
                return ChatDatabase.instance.isGroupLocked(chatId);
            }
            app.channel.model.User user = ChatDatabase.instance.getUser(chatId);
            return user != null && !user.canChat();
        }
    }

    public final ChatController controller = new ChatController();

    /** The channel's room is known and open to the user (public, or the user operates it). */
    public boolean isChannelAvailable(app.channel.model.ChannelInfo info) {
        return info != null && (!info.isPrivate || info.operator);
    }

    /** The user is in the channel under its secondary key ("nick-s", another device of the account). */
    public boolean usesSecondaryNick() {
        String nick = getNickname();
        return findChannelItem(nick) == null && findChannelItem(nick + "-s") != null;
    }

    /** The drawer's server entry opens the main screen's "change environment" section. */
    public void openSection(Context from) {
        if (from instanceof tv.ip.my.activities.MyMainActivity) {
            android.view.MenuItem item = new androidx.appcompat.view.menu.MenuBuilder(from)
                    .add(0, R.id.menu_change_environment, 0, R.string.change_environment);
            ((tv.ip.my.activities.MyMainActivity) from).onOptionsItemSelected(item);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sponsored (zero-rating) networks, network changes and the labs commands
    // ---------------------------------------------------------------------------------------

    /**
     * The labs' "command on start" / "command on network change" (AppSettings.getInitCommand,
     * getNetworkChangeCommand, one line): a shell command of the device (TV boxes), run in the
     * background when the engine starts or the network changes and the option is on.
     */
    public void runLabsCommand(boolean enabled, final String command) {
        if (!enabled || command == null || command.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try {
                Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
                int exit = process.waitFor();
                AppLog.log("AppContext", "labs command exit " + exit + ": " + command);
            } catch (Exception e) {
                AppLog.log("AppContext", "labs command failed: " + e.getMessage());
            }
        }, "labs-command").start();
    }

    /** The active network changed: the engine reconnects its media paths and the labs command runs. */
    public void onNetworkChanged() {
        if (heartEngine != null && heartEngine.engine.handler != null) {
            heartEngine.engine.handler.sendEmptyMessage(tv.ip.myheart.core.MyEngine.Command.notifyNetworkChanged.ordinal());
        }
        runLabsCommand(settings.execOnNetworkChange, settings.getNetworkChangeCommand());
    }
}
