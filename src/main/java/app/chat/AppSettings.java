/*
 * Holds the app's configuration as public mutable fields and keeps them in step with ChatDatabase
 * settings. Defaults come first from the instance initializer. The constructor then fills package,
 * resource and session values and calls loadSettings, which lays any stored settings over those
 * defaults. Most setters change the field and also write the matching database key, so the next
 * loadSettings reads the same value back. setIrmServerList picks one server at random and stores
 * its host and port, which loadSettings, getSipHost and getSipPort read later. The URL helpers
 * build paths on top of AppContext's API base URL.
 */
package app.chat;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import app.channel.model.ChatMessage;
import app.database.ChatDatabase;
import app.database.SessionManager;
import app.media.AppLog;
import app.media.ChannelTab;
import app.media.Notification.NotificationMediaType;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.permission.Permission;
import tv.ip.school.box.R;

/**
  * Parcela configuracoes e definicoes em cache.
 * */

public class AppSettings {
    /**
     * Read by isAttachmentBlocked. loadSettings sets it to true when its key was never stored,
     * even though the initializer sets it to false.
     */
    public boolean chatAttachmentsDisabled;
    /** Private chats are closed to this install (MyPrivateMessageActivity); nothing in the tree turns it on. */
    public boolean restricted;
    /**
     * loadSettings defaults this to true when GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY is absent.
     */
    public boolean leaveGroupDisabled;
    public int maxMembers = 50;
    /**
     * isEditProfileDisabled combines this with isTvTuner. When that is true, the user avatar URL
     * helpers return "".
     */
    public boolean editProfileDisabled;
    /** Calls send no invite/cancel or busy signal to the callees (the call screen's hang-up). */
    public boolean signalingDisabled;
    /**
     * Built by the constructor as versionName + "+" + versionCode + "-irmmobile".
     */
    public String appVersion;
    public boolean debugLogging;
    /**
     * Starts as "acs" in loadSettings. A non-empty GLOBAL_DB_ACS_NICK_KEY replaces it.
     */
    public String acsNick;
    /**
     * Comes from the app_name_id string resource. It must be set before loadSettings, which builds
     * the default host and URLs from it. getUserAgent and buildChannelKey also embed it.
     */
    public String appNameId;
    {
        chatAttachmentsDisabled = false;
        leaveGroupDisabled = false;
        editProfileDisabled = false;
        this.debugLogging = false;
        this.userRole = UserRole.USER;
        this.userRoleName = "user";
        this.unsetId = -1000;
        this.hasGlassPrivileges = false;
        this.optimizeForSat = false;
        this.isTvTuner = false;
        this.boxEchoFix = false;
        this.hideCameraPreview = false;
        this.startOnBoot = false;
        this.execOnNetworkChange = false;
        this.execOnInit = false;
        this.networkChangeCommand = "";
        this.initCommand = "";
        // Gain defaults. loadSettings falls back to the same 80 when default_mic_gain_key or
        // default_out_gain_key is absent.
        this.micGain = 80;
        this.outGain = 80;

        this.hwDecoderAvc = false;
        this.hwDecoderHevc = false;
        this.hwEncoderEnabled = false;
        this.forceEncoder = false;
        this.camera2Enabled = false;
        this.webchatEnabled = false;

        // Each array has four slots, one per media kind. canAutoDownload maps a message's media
        // type to slot 0 to 3.
        this.autoDownloadChatWifi = new boolean[]{false, false, false, false};
        this.autoDownloadChatMobile = new boolean[]{false, false, false, false};
        this.autoDownloadChannelWifi = new boolean[]{false, false, false, false};
        this.autoDownloadChannelMobile = new boolean[]{false, false, false, false};

        // This is replaced in loadSettings. Because the constructor sets useJavaAudio to true
        // first, a missing audio_input_type_key ends up as JAVA_AUDIO_INPUT rather than this
        // value.
        this.audioInputType = AudioInputType.OPENSL;
        this.hwEncoderType = VideoCodec.H264;

        this.serverTimeDiff = 0L;
        this.maxPacketSize = 0;
        this.useJavaAudio = false;
        this.isReady = false;
        this.needsSync = false;
        this.livesCount = 0;
        this.lastLatitude = 0.0;
        this.lastLongitude = 0.0;
        this.lastLocationTime = 0L;
        this.pushToken = "";
        this.snsPushToken = "";
        this.lastTab = ChannelTab.CHANNELS;
        this.lastCategory = null;

        // A set, so repeated topics collapse. loadSettings adds stored topics to it without
        // clearing it first.
        this.snsTopics = new HashSet<>();

        this.webToken = null;
        this.authToken = null;

        this.tmsUrl = null;
        this.webViewUrl = null;

        this.audioBufferSize = 256;
        this.listPageSize = 200;
        // Stays -1 unless message_per_day_db_key is stored.
        this.messagesPerDay = -1;
        this.pickerOptions = new ArrayList<>();
    }
    /**
     * Loaded from server_ts_diff_key, or 0 when that key is absent.
     */
    public long serverTimeDiff;
    /**
     * Loaded from max_pkt_size_key, or 0 when that key is absent.
     */
    public int maxPacketSize;
    public boolean useJavaAudio;
    public boolean isReady;
    public boolean needsSync;
    public int livesCount;
    public double lastLatitude;
    public double lastLongitude;
    public long lastLocationTime;
    public String pushToken;
    public String snsPushToken;
    /**
     * isSubscribed tests membership. setSnsTopics replaces the contents and addSnsTopic adds one
     * topic; both persist the result as a JSON array.
     */
    public Set<String> snsTopics;
    public ChannelTab lastTab;
    public String lastCategory;
    /**
     * Derived from userRoleName by setUserRole. Unknown names map to USER.
     */
    public UserRole userRole;
    public String userRoleName;
    public int unsetId;
    public boolean hasGlassPrivileges;
    /**
     * isSatOptimized ORs this with isTvTuner, so a TV tuner is sat-optimized whatever this holds.
     */
    public boolean optimizeForSat;
    public boolean isTvTuner;
    public boolean boxEchoFix;
    public boolean hideCameraPreview;
    public boolean startOnBoot;
    public boolean execOnNetworkChange;
    public boolean execOnInit;
    /**
     * Both command fields hold the text with newlines already turned into spaces when set through
     * the setters. The raw text is what goes to the database.
     */
    public String networkChangeCommand;
    public String initCommand;
    public int micGain;
    /** The larger (HD) transmit profiles are offered. */
    public boolean txHighQuality;
    /** Index of the transmit profile in use ("default_tx_profile_isx_key", see ProfileManager). */
    public int txProfile;
    public int outGain;

    public boolean hwDecoderAvc;
    public boolean hwDecoderHevc;
    public boolean hwEncoderEnabled;
    public boolean camera2Enabled;
    public boolean forceEncoder;
    public boolean webchatEnabled;
    public AudioInputType audioInputType;
    public VideoCodec hwEncoderType;
    public int audioBufferSize;
    /**
     * buildRoomUrl appends this to tmsUrl as the auth_token query parameter. Either field may be
     * null when its key was never stored.
     */
    public String authToken;
    public String webToken;
    public String tmsUrl;
    public boolean[] autoDownloadChatWifi;

    /**
     * isStaff is true for every role except USER. isSupportStaff is true only for SUPPORT and
     * ROOT.
     */
    public enum UserRole {
        USER,
        ADMIN,
        SUPPORT,
        ROOT
    }

    /**
     * Picks one of the four flag arrays in getAutoDownloadFlags.
     */
    public enum AutoDownloadType {
        CHAT_WIFI,
        CHAT_MOBILE,
        CHANNEL_WIFI,
        CHANNEL_MOBILE
    }

    public boolean[] autoDownloadChatMobile;
    public boolean[] autoDownloadChannelWifi;
    public boolean[] autoDownloadChannelMobile;
    public int listPageSize;
    public int messagesPerDay;
    public PorterDuffColorFilter accentColorFilter;
    public PorterDuffColorFilter whiteColorFilter;

    /**
     * Holds exactly two entries after construction: index 0 is automatic and index 1 is manual.
     * getSipHost and getSipPort treat the last index as the manual choice.
     */
    public ArrayList<String> pickerOptions;

    /**
     * Stored by ordinal under audio_input_type_key, so reordering the constants changes what saved
     * values mean.
     */
    public enum AudioInputType {
        OPENSL,
        JAVA_AUDIO_INPUT
    }

    /**
     * Stored by ordinal under hw_encoder_type_v2_key by setHwEncoderType, so the constant order is
     * part of the saved format.
     */
    public enum VideoCodec {
        H264,
        H265
    }

    /**
     * Captured once in the constructor. loadSettings and getSecondaryNickname read the device nick
     * from it.
     */
    public UserAccount session;
    /**
     * Goes up by one each time setIrmServerList picks a server from a non-empty list.
     */
    public int selectionCount;
    /**
     * The synchronized wrapper guards single calls only. setIrmServerList also locks on the list
     * so that clear-and-refill, and the size check plus pick, each act as one step.
     */
    public final List<String> irmServerList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Index of the most recent random pick in irmServerList.
     */
    public int lastRandomIndex;

    static {
        TimeUnit.SECONDS.toMillis(5L);
        TimeUnit.SECONDS.toMillis(20L);
        TimeUnit.SECONDS.toMillis(30L);
    }

    /**
     * 7 days = 604,800,000 ms, and 60 minutes = 3,600,000 ms.
     */
    public static final long weekMillis = TimeUnit.DAYS.toMillis(7);
    public static final long hourMillis = TimeUnit.MINUTES.toMillis(60);
    public String masUrl;
    public String staticUrl;
    public String quizUrl;
    public String defaultServerHost;
    public String serverHost;
    public int serverPort;
    /**
     * The port used when a server entry has no ":port" part, and the fallback for stored port
     * lookups.
     */
    public static int defaultPort = 15000;
    public static int retryCount = 3;
    public static int reconnectDelay = 15;
    /**
     * All in milliseconds: 2 minutes = 120,000, 10 seconds = 10,000, and 10 minutes (below) =
     * 600,000.
     */
    public static final long staleThresholdMillis = TimeUnit.MINUTES.toMillis(2);
    public static final long requestTimeoutMillis = TimeUnit.SECONDS.toMillis(10);
    public String webViewUrl;
    public static final long tenMinutesMillis = TimeUnit.MINUTES.toMillis(10);
    public static int defaultMaxItems = 5;
    public static int defaultOffset = 1;
    /**
     * Set to the same literals in both the constructor and loadSettings. Only the nick fields can
     * then be replaced from stored settings.
     */
    public String playlistPath;
    public String cssNick;
    public String ppcsNick;
    /**
     * A non-empty GLOBAL_DB_ROOM_NICK_KEY_KEY replaces it in loadSettings.
     */
    public String roomNick;
    /** Channel chat flood control: messages per second the channel takes (0 or less: no timing check). */
    public int messageRate;
    /** "@nick" mentions in chat texts are linked. */
    public boolean mentionsEnabled = true;



    /**
     * Rebuilds irmServerList from the array, persists the raw array only when b is true, then
     * picks one entry at random. The pick is split into host and port and written to the
     * sip_production keys. Example: ["hostA:16000", " ", "hostB"] gives the list [hostA:16000,
     * hostB]. If index 1 is drawn, the stored host is "hostB" with port 15000. With an empty list,
     * host "" and port 15000 are stored, and getSipHost then falls back to defaultServerHost. A
     * port that is not a number throws NumberFormatException to the caller.
     */
    public void setIrmServerList(JSONArray array, boolean b){
        // Stays "" when the list ends up empty.
        String str = "";

        synchronized (irmServerList) {
            Log.d("IRMSERVERLISTLOG", "setIrmServerList: " + b + " - " + array.toString());
            irmServerList.clear();
            for(int i =0; i < array.length(); i++){
                // optString yields "" for a missing element. Trimming means entries made only of
                // spaces are skipped.
                String irm = array.optString(i, "").trim();
                if(irm.isEmpty()){
                    continue;
                }

                irmServerList.add(irm);
            }
        }

        // loadSettings passes false, since it is reapplying the very string it just read from this
        // key.
        if (b) {
            ChatDatabase.instance.setStringSetting("GLOBAL_DB_IRM_SERVER_LIST_KEY", array.toString());
        }

        // The list is locked again and re-checked, because another caller may have changed it
        // between the two blocks.
        synchronized (irmServerList) {
            if (irmServerList.isEmpty()) {
            } else {
                selectionCount = 1 + selectionCount;
                // nextInt(size) gives an index from 0 to size - 1, so any stored entry can be
                // chosen.
                str = irmServerList.get(lastRandomIndex = new Random().nextInt(irmServerList.size()));
            }
        }

        // Text before the first colon is the host, and the next part is the port. An entry without
        // a colon keeps defaultPort.
        String[] split = str.split(":");
        String str2 = split[0];
        int i = defaultPort;
        if (split.length > 1) {
            i = Integer.parseInt(split[1]);
        }
        // Both keys are written even when no server was picked. loadSettings reads them right
        // after calling this method.
        ChatDatabase.instance.setStringSetting("sip_production_server_key", str2);
        ChatDatabase.instance.setIntSetting("sip_production_server+_port_key", i);

        Log.d("IRMSERVERLISTLOG", "setIrmServerList: rnd: " + str2 + ":" + i);




    }

    /**
     * b is a picker position. When it is the last option (manual) and server_type_key is 2, the
     * port comes from AppContext. Otherwise it is the stored production port, or 15000. With two
     * picker options, only position 1 takes the AppContext branch.
     */
    public int getSipPort(int b) {
        Long longSetting = ChatDatabase.instance.getLongSetting("server_type_key");
        if (b == pickerOptions.size() - 1 && longSetting != null && longSetting.intValue() == 2) {
            return AppContext.instance.getDefaultSipPort();
        }
        Integer intSetting = ChatDatabase.instance.getIntSetting("sip_production_server+_port_key");
        return intSetting != null ? intSetting : defaultPort;
    }

    /**
     * Same choice as getSipPort. An empty or missing stored production host falls back to
     * defaultServerHost.
     */
    public String getSipHost(int position) {
        Long longSetting = ChatDatabase.instance.getLongSetting("server_type_key");
        if (position == pickerOptions.size() - 1 && longSetting != null && longSetting.intValue() == 2) {
            return AppContext.instance.getDefaultSipHost();
        }
        String stringSetting = ChatDatabase.instance.getStringSetting("sip_production_server_key");
        if (stringSetting != null && !stringSetting.isEmpty()) {
            return stringSetting;
        }
        return defaultServerHost;
    }

    public boolean isSubscribed(String b) {
        return snsTopics.contains(b);
    }

    /**
     * Null or empty names become "user". Matching is done on a lowercased copy, but userRoleName
     * keeps the caller's casing. Example: "Admin" sets ADMIN and stores "Admin". Any other name
     * gives USER. Only c = true writes user_role; loadSettings reads it back with c = false so it
     * does not rewrite it.
     */
    public void setUserRole(String b, boolean c) {
        AppLog.log("ROLELOG", "setUserRole: " + b + ", persist: " + c);
        if(b == null || b.isEmpty()){
            b = "user";
        }

        userRoleName = b;
        String a2 = b.toLowerCase();
        a2.hashCode();
        switch(a2) {
            case "support":
                userRole = UserRole.SUPPORT;
                break;
            case "root":
                userRole = UserRole.ROOT;
                break;
            case "admin":
                userRole = UserRole.ADMIN;
                break;
            default:
                userRole = UserRole.USER;
        }

        if (c) {
            AppLog.log("ROLELOG", "setUserRole saving in DB: " + userRoleName);
            ChatDatabase.instance.setStringSetting("user_role", userRoleName);
        }
    }

    /**
     * Removes a single trailing device suffix. Example: "abc-web" becomes "abc", "abc-s" and
     * "abc-b" become "abc", and "abc-web-s" becomes "abc-web". Null or empty input comes back
     * unchanged.
     */
    public static String stripSuffix(String stringVal) {
        if (stringVal != null && !stringVal.isEmpty()) {

            if (stringVal.endsWith("-web")) {
                return stringVal.substring(0, (stringVal.length()) - 4);
            }

            if (!stringVal.endsWith("-s") && !stringVal.endsWith("-b")) {
                return stringVal;
            }

            return stringVal.substring(0, (stringVal.length()) - 2);
        }

        return stringVal;
    }

    /**
     * Returns the field's own array, not a copy, so writes through it change the in-memory flags
     * without persisting them. The final fresh all-false array is only reached for a value outside
     * the four listed constants. A null argument throws when the switch runs.
     */
    public boolean[] getAutoDownloadFlags(AutoDownloadType a) {
        switch (a) {
            case CHANNEL_MOBILE:
                return autoDownloadChannelMobile;
            default:
                switch (a) {
                    case CHANNEL_WIFI:
                        return autoDownloadChannelWifi;
                    default: {
                        switch (a) {
                            case CHAT_MOBILE:
                                return autoDownloadChatMobile;
                            default: {
                                switch(a) {
                                    case CHAT_WIFI:
                                        return autoDownloadChatWifi;
                                }
                                return new boolean[]{false, false, false, false};
                            }
                        }
                    }
                }
        }
    }

    /**
     * Newlines become spaces and the ends are trimmed, so stored text holding several lines
     * becomes a single line.
     */
    public String getInitCommand() {
        return initCommand.replaceAll("\n", " ").trim();
    }
    public String getNetworkChangeCommand() {
        return networkChangeCommand.replaceAll("\n", " ").trim();
    }

    /**
     * The steps inside the try depend on each other: appNameId must be set before loadSettings,
     * and session before its TV-tuner check. A failure anywhere in the block is only printed, and
     * loadSettings still runs with whatever fields were set by then.
     */
    public AppSettings(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // Example: versionName "1.2" and versionCode 34 give "1.2+34-irmmobile".
            this.appVersion = info.versionName + "+" + info.versionCode + "-irmmobile";
            this.session = SessionManager.instance.getUserAccount();
            this.appNameId = app.getString(R.string.app_name_id);
            this.playlistPath = "playlistsrv";
            this.cssNick = "css";
            this.ppcsNick = "ppcs";
            this.roomNick = "room";
            String.format("iptv-mobile(%s/%s)-android/%s", this.appNameId, this.appVersion, Build.MODEL + "/" + Build.VERSION.RELEASE);
            this.listPageSize = 200;
            this.messagesPerDay = -1;
            // Index 0 is automatic and index 1 is manual. The SIP host and port lookups compare
            // positions against the last index.
            this.pickerOptions.add("Automático");
            this.pickerOptions.add("Escolher manualmente");
            // Set before loadSettings so that a missing audio input setting resolves to
            // JAVA_AUDIO_INPUT.
            this.useJavaAudio = true;
            this.isReady = true;
            this.accentColorFilter = new PorterDuffColorFilter(-3022875, PorterDuff.Mode.MULTIPLY);
            this.whiteColorFilter = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.MULTIPLY);
            AppContext.setWindowColor(app, R.color.transparent);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called outside the try so that settings load even if package or resource lookups failed.
        this.loadSettings();
    }

    /**
     * True only for the keys listed. A null argument throws NullPointerException, because a switch
     * on a null String does.
     */
    public static boolean isSettingKey(String b) {
        switch (b) {
            case "irm_server_port_key":
            case "sip_production_server_key":
            case "force_debug_key":
            case "GLOBAL_DB_ACS_NICK_KEY":
            case "GLOBAL_DB_IRM_SERVER_LIST_KEY":
            case "sip_production_server+_port_key":
                return true;
            // The position of default inside a switch does not matter. The case labels after it
            // still match, and default applies only when no label matches.
            default:
                break;
            case "hw_decoder_avc_v3_key":
            case "hw_decoder_hevc_v3_key":
            case "hw_encoder_v4_key":
            case "camera_2_key":
            case "audio_input_type_key":
            case "optimize_for_sat_key":
            case "start_on_boot_key":
            case "mas_server":
            case "quiz_server":
            case "content_server_key":
            case "css_nick_key":
            case "ppcs_nick_key":
            case "sip_server":
            case "content_production_base_url_key":
            case "server_type_key":
            case "hw_encoder_type_v2_key":
            case "max_pkt_size_key":
                return true;
        }
        return false;
    }

    /**
     * Looks the class up by name. On ClassNotFoundException it keeps the directly referenced
     * class, which has the same name.
     */
    public static Class<?> getMainClass() {
        Class c = MyMainActivity.class;
        try {
            c = Class.forName("tv.ip.my.activities.MyMainActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("AppSettings", "getMainClass: " + c.getName());
        return c;
    }


    /**
     * First resets connection, location, token and nick fields to defaults, then lays stored
     * values over them. server_type_key selects the source. When it is null or 0, the host comes
     * from the production key, or else sip_server, and the port from the production port key, or
     * else irm_server_port_key. Any other value uses sip_server and irm_server_port_key, and also
     * allows overrides of masUrl and staticUrl. Everything runs in one try, so an exception skips
     * all the reads after it.
     */
    public final void loadSettings() {
        ChannelTab b = ChannelTab.CHANNELS;
        try {
            // Default endpoints are derived from appNameId, which the constructor must already
            // have set.
            this.masUrl = String.format("https://%s-api.vendor.example", this.appNameId);
            this.quizUrl = String.format("https://%s-api.vendor.example", this.appNameId);
            this.defaultServerHost = String.format("%s-server.vendor.example", this.appNameId);
            this.staticUrl = String.format("https://%s-static.vendor.example", this.appNameId);
            this.acsNick = "acs";

            // Applied before the overrides so that a missing stored host or port leaves these
            // defaults.
            this.serverHost = defaultServerHost;
            this.serverPort = defaultPort;

            this.needsSync = false;
            this.livesCount = 0;
            this.lastLatitude = 0.0;
            this.lastLongitude = 0.0;
            this.lastLocationTime = 0L;
            this.pushToken = "";
            this.snsPushToken = "";
            this.lastTab = b;
            this.lastCategory = null;

            this.playlistPath = "playlistsrv";
            this.cssNick = "css";
            this.ppcsNick = "ppcs";
            this.roomNick = "room";


            // Reapplying the stored list draws a fresh random server and overwrites the production
            // host and port keys before they are read below. Each load can therefore land on a
            // different server.
            String setting = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_IRM_SERVER_LIST_KEY");
            if (setting != null) {
                try {
                    // false avoids writing the same list string back. Invalid JSON is ignored and
                    // the stored server keys are left as they were.
                    setIrmServerList(new JSONArray(setting), false);
                } catch (Exception e) {
                }
            }



            String stringSetting1 = ChatDatabase.getInstance().getStringSetting("sip_server");
            Integer intSetting = ChatDatabase.getInstance().getIntSetting("irm_server_port_key");
            String stringSetting2 = ChatDatabase.getInstance().getStringSetting("mas_server");
            String stringSetting3 = ChatDatabase.getInstance().getStringSetting("quiz_server");
            String stringSetting4 = ChatDatabase.getInstance().getStringSetting("content_server_key");
            String stringSetting5 = ChatDatabase.getInstance().getStringSetting("css_nick_key");
            String stringSetting6 = ChatDatabase.getInstance().getStringSetting("ppcs_nick_key");
            String stringSetting7 = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_ROOM_NICK_KEY_KEY");
            String stringSetting8 = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_ACS_NICK_KEY");
            // Mode selector: null or 0 means production, and any other value means custom servers.
            Long longSetting = ChatDatabase.getInstance().getLongSetting("server_type_key");
            String stringSetting9 = ChatDatabase.getInstance().getStringSetting("sip_production_server_key");
            Integer intSetting2 = ChatDatabase.getInstance().getIntSetting("sip_production_server+_port_key");
            if (longSetting == null || longSetting.intValue() == 0) {
                if (stringSetting9 == null || stringSetting9.isEmpty()) {
                    if (stringSetting1 != null && !stringSetting1.isEmpty()) {
                        this.serverHost = stringSetting1;
                    }
                } else {
                    this.serverHost = stringSetting9;
                }
                if (intSetting2 != null) {
                    this.serverPort = intSetting2;
                } else {
                    if (intSetting != null) {
                        this.serverPort = intSetting;

                    }
                }
            } else {
                if (stringSetting1 != null && !stringSetting1.isEmpty()) {
                    this.serverHost = stringSetting1;
                }
                if (intSetting != null) {
                    this.serverPort = intSetting;
                }
            }
            // masUrl can be overridden only in custom mode. Spaces in the stored value are
            // removed.
            if (longSetting != null && longSetting.intValue() != 0) {
                if (stringSetting2 != null && !stringSetting2.isEmpty()) {
                    this.masUrl = stringSetting2.replace(" ", "");
                }
            }

            // quizUrl can be overridden in either mode.
            if (stringSetting3 != null && !stringSetting3.isEmpty()) {
                this.quizUrl = stringSetting3.replace(" ", "");
            }
            // Custom mode reads content_server_key. Production mode reads
            // content_production_base_url_key instead.
            if (longSetting != null && longSetting.intValue() != 0) {
                if (stringSetting4 != null && !stringSetting4.isEmpty()) {
                    this.staticUrl = stringSetting4;
                }
            } else {
                stringSetting4 = ChatDatabase.getInstance().getStringSetting("content_production_base_url_key");
                if (stringSetting4 != null && !stringSetting4.isEmpty()) {
                    this.staticUrl = stringSetting4;
                }
            }
            // Empty stored nicks are ignored, so the literal defaults above remain.
            if (stringSetting5 != null && !stringSetting5.isEmpty()) {
                this.cssNick = stringSetting5;
            }
            if (stringSetting6 != null && !stringSetting6.isEmpty()) {
                this.ppcsNick = stringSetting6;
            }
            if (stringSetting7 != null && !stringSetting7.isEmpty()) {
                this.roomNick = stringSetting7;
            }
            if (stringSetting8 != null && !stringSetting8.isEmpty()) {
                this.acsNick = stringSetting8;
            }
            // A missing key resets the flag to false, discarding any earlier in-memory value.
            Boolean boolSetting = ChatDatabase.getInstance().getBoolSetting("optimize_for_sat_key");
            if (boolSetting != null) {
                this.optimizeForSat = boolSetting;
            } else {
                this.optimizeForSat = false;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("box_echo_fix");
            if (boolSetting != null) {
                this.boxEchoFix = boolSetting;
            } else {
                this.boxEchoFix = false;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("hide_camera_preview_key");
            if (boolSetting != null) {
                this.hideCameraPreview = boolSetting;
            } else {
                this.hideCameraPreview = false;
            }
            intSetting = ChatDatabase.getInstance().getIntSetting("default_mic_gain_key");
            if (intSetting != null) {
                this.micGain = intSetting;
            } else {
                this.micGain = 80;
            }
            intSetting = ChatDatabase.getInstance().getIntSetting("default_out_gain_key");
            if (intSetting != null) {
                this.outGain = intSetting;
            } else {
                this.outGain = 80;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("has_glass_privileges_key");
            if (boolSetting != null) {
                this.hasGlassPrivileges = boolSetting;
            } else {
                this.hasGlassPrivileges = false;
            }
            // Unlike the initializer, this defaults to true when the key was never stored.
            boolSetting = ChatDatabase.getInstance().getBoolSetting("start_on_boot_key");
            if (boolSetting != null) {
                this.startOnBoot = boolSetting;
            } else {
                this.startOnBoot = true;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("GLOBAL_DB_ON_NW_CHANGE_EXEC_CMD_ENABLED_KEY");
            if (boolSetting != null) {
                this.execOnNetworkChange = boolSetting;
            } else {
                this.execOnNetworkChange = false;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_ON_NW_CHANGE_CMD_KEY");
            if (stringSetting1 != null) {
                this.networkChangeCommand = stringSetting1;
            } else {
                this.networkChangeCommand = "";
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("GLOBAL_DB_ON_INIT_EXEC_CMD_ENABLED_KEY");
            if (boolSetting != null) {
                this.execOnInit = boolSetting;
            } else {
                this.execOnInit = false;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("GLOBAL_DB_ON_INIT_CMD_KEY");
            if (stringSetting1 != null) {
                this.initCommand = stringSetting1;
            } else {
                this.initCommand = "";
            }
            // No else branch here: a missing key keeps the current in-memory value. That is the
            // initializer's false on first load, or a previous value on a reload.
            boolSetting = ChatDatabase.getInstance().getBoolSetting("hw_decoder_avc_v3_key");
            if (boolSetting != null) {
                this.hwDecoderAvc = boolSetting;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("hw_decoder_hevc_v3_key");
            if (boolSetting != null) {
                this.hwDecoderHevc = boolSetting;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("hw_encoder_v4_key");
            if (boolSetting != null) {
                this.hwEncoderEnabled = boolSetting;
            }
            Integer txProfileSetting = ChatDatabase.getInstance().getIntSetting("default_tx_profile_isx_key");
            // Profile 1 is used when default_tx_profile_isx_key is absent.
            this.txProfile = txProfileSetting != null ? txProfileSetting : 1;
            boolSetting = ChatDatabase.getInstance().getBoolSetting("force_encoder_key");
            if (boolSetting != null) {
                this.forceEncoder = boolSetting;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("camera_2_key");
            if (boolSetting != null) {
                this.camera2Enabled = boolSetting;
            } else {
                this.camera2Enabled = false;
            }
            longSetting = ChatDatabase.getInstance().getLongSetting("server_ts_diff_key");
            if (longSetting != null) {
                this.serverTimeDiff = longSetting;
            } else {
                this.serverTimeDiff = 0;
            }
            intSetting = ChatDatabase.getInstance().getIntSetting("max_pkt_size_key");
            if (intSetting != null) {
                this.maxPacketSize = intSetting;
            } else {
                this.maxPacketSize = 0;
            }
            intSetting = ChatDatabase.getInstance().getIntSetting("audio_input_type_key");
            // A stored index is used only when it is below the number of constants. Otherwise the
            // choice follows useJavaAudio.
            if (intSetting != null && intSetting < AudioInputType.values().length) {
                this.audioInputType = AudioInputType.values()[intSetting];
            } else {
                if (isUseJavaAudio()) {
                    this.audioInputType = AudioInputType.JAVA_AUDIO_INPUT;
                } else {
                    this.audioInputType = AudioInputType.OPENSL;

                }
            }
            // An out-of-range or missing index falls back to H264.
            intSetting = ChatDatabase.getInstance().getIntSetting("hw_encoder_type_v2_key");
            if (intSetting != null) {
                if (intSetting < VideoCodec.values().length) {
                    this.hwEncoderType = VideoCodec.values()[intSetting];
                } else {
                    this.hwEncoderType = VideoCodec.H264;
                }
            } else {
                this.hwEncoderType = VideoCodec.H264;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("webchat_enabled_v2_key");
            if (boolSetting != null) {
                this.webchatEnabled = boolSetting;
            } else {
                this.webchatEnabled = false;
            }
            // Stored as space-separated booleans, for example "true false true false", which gives
            // [true, false, true, false]. parseBoolean is true only for "true" in any case. Fewer
            // than four tokens leave the remaining slots as they were. The array has four slots,
            // so only four tokens fit.
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("auto_download_channel_wifi_v3_key");
            if (stringSetting1 != null) {
                String[] split = stringSetting1.split(" ");
                for (int i = 0; i < split.length; i++) {
                    boolean a = false;
                    try {
                        a = Boolean.parseBoolean(split[i]);
                    } catch (Exception e) {
                    }
                    this.autoDownloadChannelWifi[i] = a;
                }
            } else {
                // With nothing stored, channel media in slots 0 and 1 download automatically on
                // Wi-Fi.
                this.autoDownloadChannelWifi[0] = true;
                this.autoDownloadChannelWifi[1] = true;
                this.autoDownloadChannelWifi[2] = false;
                this.autoDownloadChannelWifi[3] = false;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("auto_download_channel_mobile_v2_key");
            if (stringSetting1 != null) {
                String[] split = stringSetting1.split(" ");
                for (int i = 0; i < split.length; i++) {
                    boolean a = false;
                    try {
                        a = Boolean.parseBoolean(split[i]);
                    } catch (Exception e) {
                    }
                    this.autoDownloadChannelMobile[i] = a;
                }
            } else {
                // With nothing stored, no channel media downloads automatically on mobile.
                this.autoDownloadChannelMobile[0] = false;
                this.autoDownloadChannelMobile[1] = false;
                this.autoDownloadChannelMobile[2] = false;
                this.autoDownloadChannelMobile[3] = false;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("auto_download_chat_wifi_key");
            if (stringSetting1 != null) {
                String[] split = stringSetting1.split(" ");
                for (int i = 0; i < split.length; i++) {
                    boolean a = false;
                    try {
                        a = Boolean.parseBoolean(split[i]);
                    } catch (Exception e) {
                    }
                    this.autoDownloadChatWifi[i] = a;
                }
            } else {
                // With nothing stored, only slot 1 downloads automatically in chats, on both Wi-Fi
                // and mobile.
                this.autoDownloadChatWifi[0] = false;
                this.autoDownloadChatWifi[1] = true;
                this.autoDownloadChatWifi[2] = false;
                this.autoDownloadChatWifi[3] = false;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("auto_download_chat_mobile_key");
            if (stringSetting1 != null) {
                String[] split = stringSetting1.split(" ");
                for (int i = 0; i < split.length; i++) {
                    boolean a = false;
                    try {
                        a = Boolean.parseBoolean(split[i]);
                    } catch (Exception e) {
                    }
                    this.autoDownloadChatMobile[i] = a;
                }
            } else {
                this.autoDownloadChatMobile[0] = false;
                this.autoDownloadChatMobile[1] = true;
                this.autoDownloadChatMobile[2] = false;
                this.autoDownloadChatMobile[3] = false;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("send_secure_message_only_key");
            if (boolSetting != null) {
                boolSetting.booleanValue();
            }
            // livesCount is replaced only when lives_key is stored; otherwise it keeps the 0 set
            // above.
            intSetting = ChatDatabase.getInstance().getIntSetting("lives_key");
            if (intSetting != null) {
                Log.d("LIVESLOG", "GLOBAL_DB_LIVES_KEY: " + intSetting);
                this.livesCount = intSetting;
            }
            longSetting = ChatDatabase.getInstance().getLongSetting("last_location_time_key");
            if (longSetting != null) {
                this.lastLocationTime = longSetting;
            }
            Double doubleSetting = ChatDatabase.getInstance().getDoubleSetting("last_location_latitude_key");
            if (doubleSetting != null) {
                this.lastLatitude = doubleSetting;
            }
            doubleSetting = ChatDatabase.getInstance().getDoubleSetting("last_location_longitude_key");
            if (doubleSetting != null) {
                this.lastLongitude = doubleSetting;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("push_token_key");
            if (stringSetting1 != null) {
                this.pushToken = stringSetting1;
            }
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("sns_push_token_key");
            if (stringSetting1 != null) {
                this.snsPushToken = stringSetting1;
            }
            // The stored id is turned back into a tab by ChannelTab.fromId. CHANNELS is used when
            // nothing is stored.
            intSetting = ChatDatabase.getInstance().getIntSetting("last_tab_key");
            if (intSetting != null) {
                this.lastTab = ChannelTab.fromId(intSetting);
            } else {
                this.lastTab = b;
            }
            // May be null when no category was saved.
            this.lastCategory = ChatDatabase.getInstance().getStringSetting("last_category_key");
            // These three disable flags default to true when their keys are absent.
            boolSetting = ChatDatabase.getInstance().getBoolSetting("GLOBAL_DB_DISABLE_SEND_CHAT_ATTACHMENTS_KEY");
            if (boolSetting != null) {
                this.chatAttachmentsDisabled = boolSetting;
            } else {
                this.chatAttachmentsDisabled = true;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("GLOBAL_DB_DISABLE_LEAVE_GROUP_KEY");
            if (boolSetting != null) {
                this.leaveGroupDisabled = boolSetting;
            } else {
                this.leaveGroupDisabled = true;
            }
            boolSetting = ChatDatabase.getInstance().getBoolSetting("GLOBAL_DB_DISABLE_EDIT_PROFILE_KEY");
            if (boolSetting != null) {
                this.editProfileDisabled = boolSetting;
            } else {
                this.editProfileDisabled = true;
            }


            // Any of these may be null when never stored. buildRoomUrl and getWebViewUrl check for
            // null.
            this.webToken = ChatDatabase.getInstance().getStringSetting("web_token_key");
            this.authToken = ChatDatabase.getInstance().getStringSetting("auth_token_key");

            this.tmsUrl = ChatDatabase.getInstance().getStringSetting("tms_url_key");

            this.webViewUrl = ChatDatabase.getInstance().getStringSetting("web_view_url_db_key");

            intSetting = ChatDatabase.getInstance().getIntSetting("message_per_day_db_key");
            if (intSetting != null) {
                this.messagesPerDay = intSetting;
            }

            // Topics are added to the existing set without clearing it. Invalid JSON stops the
            // loop and keeps the topics already added.
            stringSetting1 = ChatDatabase.getInstance().getStringSetting("sns_topics_key");
            if (stringSetting1 != null) {
                try {
                    JSONArray arr = new JSONArray(stringSetting1);
                    for (int i = 0; i < arr.length(); i++) {
                        this.snsTopics.add(arr.getString(i));
                    }
                } catch (Exception e) {
                }
            }

            // Written once as TRUE when absent, so later loads find a stored value and leave it
            // alone.
            boolSetting = ChatDatabase.getInstance().getBoolSetting("contacts_permission_denied_key");
            if (boolSetting == null) {
                ChatDatabase.getInstance().setBoolSetting("contacts_permission_denied_key", Boolean.TRUE);
            }

            // Needs session and its device nick to be non-null. If either is null, the exception
            // ends the load here and the role below is never read.
            isTvTuner = session.getDeviceNick().equalsIgnoreCase("@tvtuner");

            // false stops setUserRole from writing the value back to the key it was just read
            // from.
            setUserRole(ChatDatabase.getInstance().getStringSetting("user_role"), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is lowercased. Example: base B and "ABC" give "B/avatars/channel/abc/thumb.jpeg". A
     * null id is formatted as "null".
     */
    public String getChannelThumbUrl(String channelId) {
        if (channelId != null) {
            channelId = channelId.toLowerCase();
        }

        return String.format("%s/avatars/channel/%s/thumb.jpeg", AppContext.instance.getApiBaseUrl(true, false), channelId);
    }

    public String getFeaturedChannelUrl(String channelId) {
        if(channelId != null) {
            channelId = channelId.toLowerCase();
        }

        return String.format("%s/featured/channel/%s/full.jpeg", AppContext.instance.getApiBaseUrl(true, false), channelId);
    }

    public String getChannelAvatarUrl(String channelId) {
        if(channelId != null) {
            channelId = channelId.toLowerCase();
        }

        return String.format("%s/avatars/channel/%s/full.jpeg", AppContext.instance.getApiBaseUrl(true, false), channelId);
    }

    /**
     * Group ids go into the path as given, without lowercasing.
     */
    public String getGroupThumbUrl(String groupId) {
        return String.format("%s/avatars/group/%s/thumb.jpeg", AppContext.instance.getApiBaseUrl(true, false), groupId);
    }

    public String getGroupAvatarUrl(String groupId) {
        return String.format("%s/avatars/group/%s/full.jpeg", AppContext.instance.getApiBaseUrl(true, false), groupId);
    }

    /**
     * Returns "" when profile editing is disabled or the device is a TV tuner. Otherwise the id is
     * lowercased and then has its suffix removed. Example: "Nick-S" becomes "nick-s", then "nick",
     * giving ".../avatars/user/nick/full.jpeg".
     */
    public String getUserAvatarUrl(String userId) {
        if (isEditProfileDisabled()) {
            return "";
        }

        if(userId != null) {
            userId = stripSuffix(userId.toLowerCase());
        }

        return String.format("%s/avatars/user/%s/full.jpeg", AppContext.instance.getApiBaseUrl(true, false), userId);
    }

    /**
     * Same rules as getUserAvatarUrl, but returns the thumb.jpeg path.
     */
    public String getUserThumbUrl(String userId) {
        String str = "";

        if (!isEditProfileDisabled()) {

            if(userId != null) {
                userId = stripSuffix(userId.toLowerCase());
            }

            if (isEditProfileDisabled()) {
                return str;
            }

            return String.format("%s/avatars/user/%s/thumb.jpeg", AppContext.instance.getApiBaseUrl(true, false), userId);
        }
        return str;
    }

    /**
     * Uses the nick as given, under the singular "avatar" path. Returns "" under the same disabled
     * conditions.
     */
    public String getAvatarUrl(String nick) {
        String str = "";
        if (!isEditProfileDisabled()) {
            if (isEditProfileDisabled()) {
                return str;
            }

            return String.format("%s/avatar/%s/full.jpeg", AppContext.instance.getApiBaseUrl(true, false), nick);
        }
        return str;
    }

    public boolean isMentionsEnabled() {
        return mentionsEnabled;
    }

    /** The account's key in a channel when it chats from its other device ("nick-s", see stripSuffix). */
    public String getSecondaryNickname() {
        return (session != null ? session.getDeviceNick() : "") + "-s";
    }

    /** The private chat in front (AppContext.openChat sets it); "" when the app closes. */
    public void setCurrentTarget(String target) {
        AppContext.instance.controller.chatId = target;
    }

    /**
     * True when editing is switched off or the device is a TV tuner.
     */
    public boolean isEditProfileDisabled() {
        return editProfileDisabled || isTvTuner;
    }

    public boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Decides whether a message's media downloads automatically. Without storage write permission
     * it returns false. A message that is both fromNotification and outgoing returns true.
     * Otherwise the media type picks a slot, and the network kind plus fromNotification pick the
     * array. Example: a fromNotification message whose type ordinal is 2, received on mobile,
     * returns autoDownloadChannelMobile[1].
     */
    public boolean canAutoDownload(Context b, ChatMessage c) {
        boolean hasPermission;

        if (!Permission.hasPermission(b, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return false;
        }
        // Only messages that are both fromNotification and outgoing skip the checks and reach the
        // final return true.
        if (!(c.fromNotification && c.isOutgoing())) {
            NotificationMediaType fromValue = NotificationMediaType.fromCode(c.mediaType);
            int i = -1;
            // Índice da mídia nas listas de download automático, pela posição do tipo
            switch (fromValue.ordinal()) {
                case 1:
                    i = 0;
                    break;
                case 2:
                    i = 1;
                    break;
                case 3:
                    i = 2;
                    break;
                case 5:
                    i = 3;
                    break;
                // This media type always downloads, with no network or flag check.
                case 13:
                    return true;
            }
            // Any media type not mapped to a slot never downloads automatically.
            if (i < 0) {
                return false;
            }
            try {
                // Wi-Fi and Ethernet both count as Wi-Fi. Having no active network throws here and
                // is treated as mobile.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) b.getSystemService("connectivity")).getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    activeNetworkInfo.isConnectedOrConnecting();
                }
                // hasPermission here only records whether the active network is Wi-Fi or Ethernet.
                hasPermission = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                if (!hasPermission && activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    hasPermission = true;
                }
            } catch (Exception e) {
                hasPermission = false;
            }
            try {
                // Equivalent to !hasPermission && c.fromNotification. Together the four branches
                // cover every combination, so the closing false is reached only after an
                // exception.
                if (!(hasPermission || !c.fromNotification)) {
                    return autoDownloadChannelMobile[i];
                }
                if (!hasPermission && !c.fromNotification) {
                    return autoDownloadChatMobile[i];
                }
                if (hasPermission && c.fromNotification) {
                    return autoDownloadChannelWifi[i];
                }
                if (hasPermission && !c.fromNotification) {
                    return autoDownloadChatWifi[i];
                }
            } catch (Exception e) {
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the current activity's canonical class name with the two class and video screens. A
     * null current activity throws, which is caught and gives false.
     */
    public boolean isInClassOrVideo() {
        try {
            if (AppContext.instance.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(ClassesActivity2.class.getCanonicalName())) {
                return true;
            }
            if (AppContext.instance.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(VideoActivity2.class.getCanonicalName())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isForceEncoder() {
        return this.forceEncoder;
    }

    public boolean isHwEncoderEnabled() {
        return this.hwEncoderEnabled;
    }

    public boolean isStaff() {
        switch (userRole) {
            case USER:
                return false;
            default:
                return true;
        }
    }

    public boolean isSupportStaff() {
        switch (userRole) {
            case SUPPORT:
            case ROOT:
                return true;
            default:
                break;
        }
        return false;
    }

    public boolean isUseJavaAudio() {
        return this.useJavaAudio;
    }

    /**
     * Blocked when sat-optimized, switched off, or running on a TV tuner.
     */
    public boolean isAttachmentBlocked() {
        return isSatOptimized() || chatAttachmentsDisabled || isTvTuner;
    }

    /**
     * Resources.getIdentifier returns 0 when the drawable does not exist in this package.
     */
    public int getTurmasOffIcon(Context context) {
        return context.getResources().getIdentifier((context.getPackageName() + ":drawable/ic_turmas_off"), null, null);
    }

    public int getOutrosOffIcon(Context b) {
        return b.getResources().getIdentifier((b.getPackageName() + ":drawable/ic_outros_off"), null, null);
    }

    /**
     * Persisted immediately. isSatOptimized can still return true afterwards on a TV tuner.
     */
    public void setOptimizeForSat(boolean optim) {
        this.optimizeForSat = optim;
        ChatDatabase.instance.setBoolSetting("optimize_for_sat_key", optim);
    }

    public boolean isSatOptimized() {
        return this.optimizeForSat || this.isTvTuner;
    }

    /**
     * Every codec other than H264, which means H265, updates the HEVC flag.
     */
    public void setHwDecoder(VideoCodec codec, boolean b) {
        if (codec == VideoCodec.H264) {
            this.hwDecoderAvc = b;
            ChatDatabase.instance.setBoolSetting("hw_decoder_avc_v3_key", b);
            return;
        }
        this.hwDecoderHevc = b;
        ChatDatabase.instance.setBoolSetting("hw_decoder_hevc_v3_key", b);
    }

    /**
     * Turning the encoder off also turns off and persists camera2. Turning it on leaves camera2
     * unchanged.
     */
    public void setHwEncoderEnabled(boolean z) {
        this.hwEncoderEnabled = z;
        ChatDatabase.instance.setBoolSetting("hw_encoder_v4_key", z);
        if (!z) {
            this.camera2Enabled = false;
            ChatDatabase.instance.setBoolSetting("camera_2_key", Boolean.FALSE);
        }
    }

    public void setHwEncoderType(VideoCodec videoCodec) {
        this.hwEncoderType = videoCodec;
        ChatDatabase.instance.setIntSetting("hw_encoder_type_v2_key", videoCodec.ordinal());
    }

    public VideoCodec getHwEncoderType() {
        return this.hwEncoderType;
    }

    /**
     * The timestamp is the current wall-clock time. All three values are persisted so loadSettings
     * can restore them.
     */
    public void setLastLocation(double latitude, double longitude) {
        this.lastLatitude = latitude;
        this.lastLongitude = longitude;
        this.lastLocationTime = System.currentTimeMillis();
        ChatDatabase.instance.setLongSetting("last_location_time_key", lastLocationTime);
        ChatDatabase.instance.setDoubleSetting("last_location_longitude_key", lastLongitude);
        ChatDatabase.instance.setDoubleSetting("last_location_latitude_key", lastLatitude);
    }

    /**
     * The field gets the single-line form while the database keeps the raw text. The getters
     * flatten it again after a reload. The enabled flag is stored before the command is touched.
     */
    public void setOnInitCommand(boolean enabled, String command) {
        this.execOnInit = enabled;
        ChatDatabase.instance.setBoolSetting("GLOBAL_DB_ON_INIT_EXEC_CMD_ENABLED_KEY", enabled);

        this.initCommand = command.replaceAll("\n", " ").trim();
        ChatDatabase.instance.setStringSetting("GLOBAL_DB_ON_INIT_CMD_KEY", command);
    }

    public void setOnNetworkChangeCommand(boolean enabled, String command) {
        this.execOnNetworkChange = enabled;
        ChatDatabase.instance.setBoolSetting("GLOBAL_DB_ON_NW_CHANGE_EXEC_CMD_ENABLED_KEY", enabled);

        this.networkChangeCommand = command.replaceAll("\n", " ").trim();
        ChatDatabase.instance.setStringSetting("GLOBAL_DB_ON_NW_CHANGE_CMD_KEY", command);
    }

    /**
     * Ignored unless SessionManager reports an active session. setSnsPushToken below follows the
     * same rule.
     */
    public void setPushToken(String token) {
        if (SessionManager.instance.isSessionActive()) {
            this.pushToken = token;
            ChatDatabase.instance.setStringSetting("push_token_key", token);
        }
    }

    /**
     * Replaces the topics with the received list. optString yields "" for null entries. The raw
     * array is stored as received, duplicates included, while the in-memory set collapses them.
     */
    public void setSnsTopics(JSONArray receivedTopics) {
        this.snsTopics.clear();



        for (int i = 0; i < receivedTopics.length(); i++) {
            String topic = receivedTopics.optString(i);
            this.snsTopics.add(topic);
            AppLog.log("FIREBASELOG",("Topic: " + topic));
        }
        ChatDatabase.instance.setStringSetting("sns_topics_key", receivedTopics.toString());
    }

    /**
     * Rewrites the whole set as a JSON array. Its order follows HashSet iteration, which is not
     * defined.
     */
    public void addSnsTopic(String topic) {
        this.snsTopics.add(topic);
        JSONArray topicsArray = new JSONArray();
        for(String t : this.snsTopics){
            topicsArray.put(t);
        }
        ChatDatabase.instance.setStringSetting("sns_topics_key", topicsArray.toString());
    }

    public void setSnsPushToken(String token) {
        if (SessionManager.instance.isSessionActive()) {
            this.snsPushToken = token;
            ChatDatabase.instance.setStringSetting("sns_push_token_key", token);
        }
    }

    public int getLivesCount() {
        Log.d("LIVESLOG", "getLivesCount: " + livesCount);
        return livesCount;
    }

    /**
     * Produces "iptv-android.0.19.39.603 <appNameId> <role> android.<release> <model>", all
     * lowercased, the role included. Characters in the release other than letters, digits and dots
     * become dots. The model loses its spaces and gets the same replacement. Example: model "AB
     * C-1" becomes "abc.1".
     */
    public String getUserAgent() {
        return String.format(Locale.ENGLISH, "iptv-android.%s.%d %s %s android.%s %s",
                "0.19.39", 603,
                appNameId, userRoleName, Build.VERSION.RELEASE.replaceAll("[^a-zA-Z0-9.]", "."),
                Build.MODEL != null ?
                        Build.MODEL.replaceAll(" ", "").replaceAll("[^a-zA-Z0-9.]", ".") : "")
                .toLowerCase();
    }

    /**
     * Falls back to a fixed default address when no web view URL is stored.
     */
    public String getWebViewUrl() {
        return webViewUrl != null ? webViewUrl : "http://www.vendor.example";
    }

    /**
     * Adds auth_token only when both tmsUrl and authToken are set, then adds room. Returns null
     * when tmsUrl or str is null. Example: base U, token k and room r give
     * "U?auth_token=k&room=r", with values encoded by Uri.Builder.
     */
    public String buildRoomUrl(String str) {
        String url = tmsUrl;
        if (!(url == null || authToken == null)) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("auth_token", authToken).toString();
        }

        if (!(url == null || str == null)) {
            return Uri.parse(url).buildUpon().appendQueryParameter("room", str).toString();
        }

        return null;
    }

    /**
     * Gives "room.<appNameId>.<channel>" when AppContext recognizes a room id, otherwise
     * "channel.<appNameId>.<channel>". A null or empty channel gives null.
     */
    public String buildChannelKey(String channel) {
        String key = null;

        if (channel != null && !channel.isEmpty()) {
            key = AppContext.instance.isRoomId(channel) ? "room" : "channel";
            key = key.concat(".").concat(appNameId).concat(".").concat(channel);
        }

        return key;
    }




}
