package app.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.List;

import app.channel.model.ChannelItem;
import app.channel.model.ChannelListener;
import app.channel.model.ChatMarker;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.FileTransferController;
import app.core.transfer.model.FileTransferInfo;
import app.chat.JsonResponseCallback;
import app.chat.ServicesController;
import app.database.ChatDatabase;
import app.client.media.ProfileManager;
import app.media.Notification;
import app.video.VideoFrame;
import cloud.dortavo.CommandType;
import chat.fragment.AvSettingsFragment;
import chat.fragment.ChannelSelectFragment;
import chat.fragment.BanListFragment;
import chat.fragment.ChangeWelcomeMessageFragment;
import chat.fragment.ChannelBannerFragment;
import chat.fragment.ChannelChatFragment;
import chat.fragment.ChannelConferenceFragment;
import chat.fragment.ChannelEventFragment;
import chat.fragment.ChannelEventSetupFragment;
import chat.fragment.FocusSetupFragment;
import chat.fragment.MutedUsersFragment;
import chat.fragment.ProfileFragment;
import chat.fragment.SendNotificationFragment;
import chat.fragment.TimePickerFragment;
import chat.fragment.VideoFragment;
import chat.fragment.YoutubePlaylistFragment;
import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.my.activities.MatchesActivity;
import tv.ip.my.activities.PollActivity;
import tv.ip.my.activities.TabType;
import tv.ip.my.screenRecorder.RecorderService;
import tv.ip.school.box.R;

/**
 * The channel screen: the channel's video (VideoFragment) on top, a tab bar with a page per tab
 * below it (chat, conference, options, web, room). Subclasses choose the tabs (setupTabs) and the
 * fragment of each tab (createTabFragment). Opened with EXTRA_CHANNEL (and EXTRA_CHANNEL_PRIVATE)
 * by BaseActivity2.openChannel; it enters the channel and hands the engine's media events to the
 * registered player controllers (the VideoFragment).
 */
public abstract class BaseActivity extends BaseActivity2 implements ChatScreenContract {

    private static final String TAG = "BaseActivity";

    /** Delay before the controls over the video hide themselves. */
    private static final long OVERLAY_HIDE_DELAY = 5000L;

    /** What the user transmits. */
    public enum VideoSource {
        NONE,
        CAMERA,
        SCREEN,
        SCREEN_CAMERA
    }

    /** Told the new user list of the channel. */
    public interface UserListListener {
        void onUsersChanged(List<ChannelItem> users);
    }

    /** The conference tab (audience and media users). */
    public interface ConferenceListListener {
    }

    /** The channel options tab. */
    public interface ChannelOptionsCallback {
    }

    /** A page that can be loaded again when its tab is selected. */
    public interface PageReloadListener {
        void reloadPage();
    }

    public AppContext appContext;

    /** When the screen was created; the session length is logged from it. */
    public long startTimeMillis;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public View tabBar;
    public View extraButton;
    public View roomButton;
    public View classesButton;
    public View chatTabBadge;
    public View conferenceTabBadge;
    public ImageView topicIcon;
    public TextView titleView;
    public View progressView;

    /** Unread counters of the tabs: chat messages, new users, media requests. */
    public int tabState1;
    public int tabState2;
    public int tabState3;

    /** A view shown only with the chat tab (set by the subclass that has one). */
    public boolean hasSecondaryView;
    public View secondaryView;

    /** The controls over the video; hidden after a while with OverlayHideListener. */
    public View overlayView;
    public boolean overlayAnimating;

    public boolean fullscreen;
    public boolean loading;

    /** The chat page of the channel. */
    public ChannelListener channelListener;
    public ConferenceListListener conferenceListener;
    public ChannelOptionsCallback channelOptionsCallback;
    /** The ban list or muted users page, told the channel's user list. */
    public UserListListener userListListener;
    public PageReloadListener pageReloadListener;
    public Fragment webFragment;
    public VideoFragment videoFragment;
    public VideoSource videoSource = VideoSource.NONE;
    /** A screen share goes with the device's audio (setVideoSource(SCREEN, true)). */
    public boolean shareWithAudio;
    /** The channel's users as last listed by the engine. */
    public List<ChannelItem> channelUsers = new java.util.ArrayList<>();
    /** The users transmitting and those asking to, as the members tab lists them above the channel's users. */
    public List<ChannelItem> mediaUsers = new java.util.ArrayList<>();
    public List<ChannelItem> otherUsers = new java.util.ArrayList<>();
    /** Receiving of the channel's audio before a voice message recording paused it. */
    public boolean audioRxBeforeRecord = true;

    /** The media the video shows alone (0: all of them). */
    public int selectedMediaId;

    public FileTransferController fileTransferController;
    /** The file received through fileTransferController: its transfer id and the chat it came from
     *  (FileTransferResultRunnable answers FTPENDRCV/FTPCANCELRCV there). */
    public long transferId;
    public String chatId;
    /** The transfer's name and percentage (TransferProgressRunnable). */
    public TextView transferStatusText;
    public TextView transferPercentText;

    /** Recording of the channel: seconds recorded, ticked by timerRunnable. */
    public Handler timerHandler = new Handler(Looper.getMainLooper());
    public long recordingDuration;
    public Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            recordingDuration++;
            timerHandler.postDelayed(this, 1000L);
        }
    };
    public String sessionName;
    public cloud.dortavo.ApiClient recordingClient;
    public cloud.dortavo.ApiClient apiClient;

    public boolean expiredDialogShown;

    public final Handler overlayHandler = new Handler(Looper.getMainLooper());
    public final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            hideOverlay();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = AppContext.instance;
        this.startTimeMillis = System.currentTimeMillis();
        this.recordingClient = appContext.apiClient;
        this.apiClient = appContext.apiClient;
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_video);
        setupViews();
        setupTabs();
        enterChannel(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String channel = intent.getStringExtra("EXTRA_CHANNEL");
        // The same channel opened again keeps the screen as it is.
        if (channel != null && !channel.equalsIgnoreCase(appContext.channelId)) {
            setIntent(intent);
            enterChannel(intent);
        }
    }

    /** Takes the channel named by the intent as the current one and enters it. */
    public void enterChannel(Intent intent) {
        String channel = intent.getStringExtra("EXTRA_CHANNEL");
        if (channel == null || channel.isEmpty()) {
            finish();
            return;
        }
        // A channel entered before (another screen, or this one with another channel) is left.
        if (appContext.channelId != null) {
            appContext.leaveChannel();
        } else {
            appContext.resetChannel();
        }
        channelEntered = false;
        appContext.setChannelName(channel);
        appContext.setPrivate(intent.getBooleanExtra("EXTRA_CHANNEL_PRIVATE", false));
        appContext.channelMode = AppContext.ChannelMode.TRANSMISSION;
        this.sessionName = channel;
        this.titleView.setText(channel);
        setConnectionUi(false);
        appContext.enterChannel(channel);
        updateTopicIcon();
        checkPollMatches();
    }

    /** Finds the screen's views and wires the ones every channel screen has. */
    public void setupViews() {
        this.tabLayout = findViewById(R.id.tab_layout);
        this.viewPager = findViewById(R.id.pager);
        this.tabBar = findViewById(R.id.tab_bar);
        this.extraButton = findViewById(R.id.btn_extra);
        this.roomButton = findViewById(R.id.btn_room);
        this.classesButton = findViewById(R.id.btn_classes);
        this.topicIcon = findViewById(R.id.topic_icon);
        this.titleView = findViewById(R.id.txt_title);
        this.progressView = findViewById(R.id.progress);
        this.overlayView = findViewById(R.id.overlay_view);
        this.secondaryView = findViewById(R.id.secondary_view);
        this.hasSecondaryView = secondaryView != null;

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.topicIcon.setOnClickListener(new TopicToggleClickListener(this));

        this.videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.video_content_frame);
        if (this.videoFragment == null) {
            this.videoFragment = new VideoFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.video_content_frame, this.videoFragment).commit();
        }
    }

    /** Gives the tab bar this screen's tabs, each tagged with its TabType, and reacts to their selection. */
    public abstract void setupTabs();

    /** Position, in this screen's tabs, of a tab of the default set (0 chat, 1 conference, 2 options). */
    public abstract int mapTabIndex(int tabIndex);

    /** The page of a tab. */
    public abstract Fragment createTabFragment(TabType tabType);

    /**
     * Makes the tabs ready for a (new) selection: the first time it gives the screen one tab per
     * tab type (unless setupTabs added its own) and a page per tab; each time it closes the
     * keyboard the previous tab may have opened.
     */
    public void prepareTabs() {
        if (viewPager.getAdapter() == null) {
            if (tabLayout.getTabCount() == 0) {
                for (int i = 1; i < TabType.values().length; i++) {
                    tabLayout.addTab(tabLayout.newTab().setTag(TabType.values()[i]));
                }
            }
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        }
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows the badges of the tabs with unread counters. */
    public void updateTabState() {
        if (chatTabBadge != null) {
            chatTabBadge.setVisibility(tabState1 > 0 ? View.VISIBLE : View.GONE);
        }
        if (conferenceTabBadge != null) {
            conferenceTabBadge.setVisibility(tabState2 > 0 || tabState3 > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The type of the selected tab. */
    public TabType currentTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        return tab != null ? TabType.fromTab(tab.getTag()) : TabType.NONE;
    }

    /** Opens the room of the channel, the conversation held beside the channel's public chat. */
    public void openChannelRoom() {
        String channel = appContext.channelId;
        if (channel != null) {
            appContext.joinChannel(channel, 0L, "ppcs/channel");
        }
    }

    public void hideTabBar() {
        tabBar.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
    }

    /** The tabs show unless the video fills the screen. */
    public void updateTabBarVisibility() {
        int visibility = fullscreen ? View.GONE : View.VISIBLE;
        tabBar.setVisibility(visibility);
        viewPager.setVisibility(visibility);
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    /** A tap on the video: switches between the video over the whole screen and the tabs. */
    @Override
    public void onVideoTap() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            hideTabBar();
            hideSystemUi();
        } else {
            showSystemUi();
            updateTabBarVisibility();
        }
        showOverlay();
    }

    /** Shows the controls over the video for a while. */
    public void showOverlay() {
        overlayHandler.removeCallbacks(hideOverlayRunnable);
        overlayView.animate().cancel();
        overlayAnimating = false;
        overlayView.setAlpha(1f);
        overlayView.setVisibility(View.VISIBLE);
        overlayHandler.postDelayed(hideOverlayRunnable, OVERLAY_HIDE_DELAY);
    }

    public void hideOverlay() {
        if (overlayAnimating || overlayView.getVisibility() != View.VISIBLE) {
            return;
        }
        overlayAnimating = true;
        overlayView.animate().alpha(0f).setDuration(300L).setListener(new OverlayHideListener(this));
    }

    /** The owner's focus layout fixes which media is shown: a tap does not change it. */
    public boolean isSelectionLocked() {
        return appContext.focusedWindowInfo.enabled && appContext.focusedWindowInfo.mainWindow != null
                && !appContext.focusedWindowInfo.mainWindow.isEmpty();
    }

    /** The video shows one media alone (0: all); the conference tab marks it. */
    @Override
    public void onMediaSelected(int mediaId) {
        this.selectedMediaId = mediaId;
    }

    @Override
    public VideoSource getVideoSource() {
        return videoSource;
    }

    // The tab pages hand themselves to the screen (through ChatScreenContract).

    @Override
    public void setChannelListener(ChannelListener listener) {
        this.channelListener = listener;
        // A chat page made after the channel was entered is made ready once its view exists.
        if (channelEntered) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    enableChat();
                }
            });
        }
    }

    /** The channel was entered: the screen's chat page takes input (and is shown on channel_entered). */
    public boolean channelEntered;

    /**
     * The chat page takes input, as the room screen's refreshMessages does; a moderated channel's
     * chat is open to its moderators only.
     */
    public void enableChat() {
        if (channelListener instanceof ChannelChatFragment && !isFinishingOrDestroyed()) {
            ChannelChatFragment chat = (ChannelChatFragment) channelListener;
            chat.setInputEnabled(true);
            chat.setReady(!appContext.channelState.moderatedEnabled || appContext.isModerator());
        }
    }

    @Override
    public void setConferenceListListener(ConferenceListListener listener) {
        this.conferenceListener = listener;
    }

    /** The members tab shows the lists anew (as CallActivity does). */
    public void updateMemberList() {
        if (conferenceListener != null) {
            ((ChannelConferenceFragment) conferenceListener).updateMemberList(mediaUsers, otherUsers, channelUsers);
        }
    }

    @Override
    public void setChannelOptionsCallback(ChannelOptionsCallback callback) {
        this.channelOptionsCallback = callback;
    }

    @Override
    public void addUserListListener(UserListListener listener) {
        this.userListListener = listener;
    }

    @Override
    public void removeUserListListener(UserListListener listener) {
        if (this.userListListener == listener) {
            this.userListListener = null;
        }
    }

    /** Entering the channel: codes 0 and 100 are success; anything else closes the screen. */
    public void onChannelStateChanged(String channelName, int status, int flags, int receiveBitrate) {
        if (AppContext.debugEnabled) {
            Log.d(TAG, "onChannelStateChanged: " + channelName + " status: " + status);
        }
        if (status != 0 && status != 100) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(BaseActivity.this,
                            getString(R.string.dialog_enter_channel_error, appContext.channelId),
                            android.widget.Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Entering the channel shows its event, when it has one.
                    if (!channelEntered) {
                        showChannelEvent();
                    }
                    channelEntered = true;
                    enableChat();
                }
            });
        }
    }

    /** Connected: the progress goes and the controls show; otherwise the progress shows. */
    public void setConnectionUi(boolean connected) {
        showProgress(!connected);
        if (connected) {
            showOverlay();
        }
    }

    /** The channel was entered (again): its title, topic state and tabs are shown anew. */
    public void refreshConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appContext.channelId != null) {
                    titleView.setText(appContext.channelId);
                }
                updateTopicIcon();
                updateTabState();
            }
        });
    }

    /** The topic icon is tinted while the user follows the channel's topic. */
    public void updateTopicIcon() {
        String channelKey = appContext.settings.buildChannelKey(appContext.channelId);
        int color = appContext.settings.isSubscribed(channelKey) ? R.color.accentColor : R.color.white;
        topicIcon.setColorFilter(AppContext.resolveColor(this, color));
    }

    public void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        showProgress(loading);
    }

    public void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    /** Stops the recording timer and forgets what the screen was doing. */
    public void reset() {
        timerHandler.removeCallbacks(timerRunnable);
        recordingDuration = 0;
        dismissAlert();
        setLoading(false);
    }

    /** Shows the channel anew, the page of a reloadable tab too. */
    @Override
    public void refresh() {
        refreshConnection();
        if (pageReloadListener != null) {
            pageReloadListener.reloadPage();
        }
    }

    /** The matches poll of the channel ended; matches left to rate are shown. */
    public void onPollResult(String nick, long requestTime, boolean hasMatches) {
        if (!hasMatches || isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, MatchesActivity.class);
        intent.putExtra("skey", pollKey());
        startActivity(intent);
    }

    /** The session key of the channel's poll that ended with matches (SessionCallback stores {"data": {skey...}}); "" when none. */
    public String pollKey() {
        try {
            return new org.json.JSONObject(ChatDatabase.instance.getChannelPollData(appContext.channelId)).getJSONObject("data").optString("skey", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** The channel has such a poll: the poll server tells whether matches are left to rate or the poll expired. */
    public void checkPollMatches() {
        String skey = pollKey();
        if (skey.isEmpty()) {
            return;
        }
        PollActivity.buildPollServices(appContext);
        if (appContext.pollServices != null) {
            appContext.pollServices.requestMatch(skey, new MatchPollCallback(this, appContext.getNickname(), System.currentTimeMillis()));
        }
    }

    // The channel's recording on the server (the RECORDER service); timerRunnable counts its seconds.

    public void startRecording() {
        showProgress(true);
        recordingClient.recorderCommand(CommandType.START, new StartPollCallback(this));
    }

    /** Pauses the recording (its seconds are kept) or resumes it. */
    public void pauseRecording(boolean pause) {
        showProgress(true);
        recordingClient.recorderCommand(pause ? CommandType.PAUSE : CommandType.RESUME,
                pause ? new StopPollCallback(this) : new StartPollCallback(this));
    }

    /** Stops the recording: saved under a title (RecordingSavedCallback) or dropped (ResetTimerCallback). */
    public void stopRecording(boolean save) {
        showProgress(true);
        recordingClient.recorderCommand(CommandType.STOP, save ? new RecordingSavedCallback(this) : new ResetTimerCallback(this));
    }

    // The channel options open their panels over the screen; each panel closes by popping the
    // back stack.

    /** Shows a panel over the whole screen; back (or the panel itself) closes it. */
    public void openPanel(Fragment panel, String tag) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        prepareTabs();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, panel, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void editBanner() {
        openPanel(new ChannelBannerFragment(), "channel_banner");
    }

    @Override
    public void editWelcomeMessage() {
        openPanel(new ChangeWelcomeMessageFragment(), "welcome_message");
    }

    /** The owner and moderators set the channel's event up; the others see it. */
    @Override
    public void openChannelEvent() {
        if (appContext.isOwner() || appContext.isModerator()) {
            openPanel(new ChannelEventSetupFragment(), "channel_event_setup");
        } else {
            showChannelEvent();
        }
    }

    /**
     * The channel's event as its owner saved it ({title, description, time}), asked of the server: the
     * event panel shows it with its countdown and alarm (ChannelEventFragment reads it, with the channel, from
     * its "json_str_cmd" argument). A channel without an event shows nothing.
     */
    public void showChannelEvent() {
        final ServicesController controller = appContext.servicesController;
        final String channel = appContext.channelId;
        if (channel == null || controller.deviceId == null) {
            return;
        }
        controller.sendRequestWithSequence(String.format("/device/%s/channel/%s/event", controller.deviceId, channel),
                Notification.NotificationType.NOTIFICATION_GET_CHANNEL_EVENT, new JsonResponseCallback() {
                    @Override
                    public void onResponseSuccess(Object response, Notification.NotificationType type) throws org.json.JSONException {
                        org.json.JSONObject event = ((org.json.JSONObject) response).optJSONObject("body");
                        if (event == null || !event.has("time")) {
                            return;
                        }
                        event.put("channel", channel);
                        final Bundle args = new Bundle();
                        args.putString("json_str_cmd", event.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (channel.equalsIgnoreCase(appContext.channelId)) {
                                    ChannelEventFragment panel = new ChannelEventFragment();
                                    panel.setArguments(args);
                                    openPanel(panel, "channel_event");
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public void editWindowFocus() {
        openPanel(new FocusSetupFragment(), "window_focus");
    }

    @Override
    public void openAudioSettings() {
        openPanel(new AvSettingsFragment(), "av_settings");
    }

    @Override
    public void sendNotification() {
        openPanel(new SendNotificationFragment(), "send_notification");
    }

    @Override
    public void editYoutubePlaylist() {
        openPanel(new YoutubePlaylistFragment(), "youtube_playlist");
    }

    /** The ban list; it is asked of the server when shown. */
    @Override
    public void showBanList() {
        openPanel(new BanListFragment(), "ban_list");
        reloadBanList();
    }

    @Override
    public void reloadBanList() {
        appContext.loadBannedUsers();
    }

    /** The users muted in the chat; they are asked of the server when shown. */
    @Override
    public void showMutedList() {
        openPanel(new MutedUsersFragment(), "muted_users");
        appContext.requestMutedUsers(appContext.channelId);
    }

    /** Asks for the channel's new topic and sets it on the server. */
    @Override
    public void editTopic() {
        final EditText topicField = new EditText(this);
        topicField.setSingleLine(true);
        dismissAlert();
        alertDialog = new AlertDialog.Builder(this)
                .setView(topicField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String topic = topicField.getText().toString().trim();
                        if (appContext.heartEngine != null && appContext.channelId != null) {
                            appContext.heartEngine.engine.requestSetChannelTopic(appContext.channelId, topic);
                        }
                    }
                })
                .setNeutralButton(R.string.share, new ShareChannelClickListener(this, topicField))
                .setNegativeButton(R.string.cancel, new DismissDialogListener(this))
                .create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /** Opens the conversation with a user (or group) over the channel. */
    public void openChat(String name, boolean isGroup, boolean fromChannel) {
        openPrivateMessage(name, isGroup);
    }

    /** The classes page that plays in this screen; screens that show one keep it. */
    @Override
    public void onChatMarker(ChatMarker playerController) {
    }

    // The rest of the screen contract (ChatScreenContract) the tab pages and panels use.

    @Override
    public String getChannelName() {
        return appContext.channelId;
    }

    @Override
    public String getChannelId() {
        return appContext.channelId;
    }

    /** The path of the channel's messages on the message server. */
    @Override
    public String getChannelPath() {
        return "ppcs/channel";
    }

    @Override
    public String getScreenTitle() {
        return titleView != null && titleView.getText().length() > 0 ? titleView.getText().toString() : appContext.channelId;
    }

    @Override
    public String getUserNick() {
        return appContext.getNickname();
    }

    @Override
    public int getUserCount() {
        return channelUsers.size();
    }

    @Override
    public boolean isConnected() {
        return appContext.connected;
    }

    /** The messages of the channel are asked for again, from the newest. */
    @Override
    public void refreshMessages() {
        if (appContext.channelId != null) {
            appContext.requestMessages(appContext.channelId, 0L, getChannelPath());
        }
    }

    /** Requests made for the channel's setup: a success shows the channel anew. */
    @Override
    public JsonResponseCallback getResponseCallback() {
        return new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType type) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        };
    }

    @Override
    public void updateTitle() {
        refreshConnection();
    }

    /** The channel's event changed: the screen shows the channel's state anew. */
    @Override
    public void updateChannelEventViews() {
        refresh();
    }

    // The video area.

    /** 0 shows every stream, -1 the user's own camera, another number that media alone. */
    @Override
    public void showStream(int stream) {
        if (videoFragment == null) {
            return;
        }
        if (stream == 0) {
            videoFragment.selectMedia(null, true);
        } else if (stream == -1) {
            videoFragment.selectMedia(videoFragment.cameraMediaId, false);
        } else {
            videoFragment.selectMedia((long) stream, false);
        }
    }

    @Override
    public int getShownStream() {
        return selectedMediaId;
    }

    @Override
    public int getStreamCount() {
        return videoFragment != null && videoFragment.mediaViews != null ? videoFragment.mediaViews.size() : 0;
    }

    @Override
    public boolean isShowingSelf() {
        return videoFragment != null && selectedMediaId != 0 && videoFragment.cameraMediaId.intValue() == selectedMediaId;
    }

    @Override
    public boolean isVideoStreamReady() {
        return videoFragment != null && videoFragment.isStreamReady();
    }

    @Override
    public void applyPipLayout() {
        if (videoFragment != null) {
            videoFragment.scheduleLayout();
        }
    }

    // What the user transmits.

    @Override
    public void setVideoSource(VideoSource source, boolean withAudio) {
        boolean wasScreen = videoSource == VideoSource.SCREEN || videoSource == VideoSource.SCREEN_CAMERA;
        boolean screen = source == VideoSource.SCREEN || source == VideoSource.SCREEN_CAMERA;
        appContext.transitioning = true;
        // The screen goes out as the user's video through RecorderService: it asks for the capture
        // (LAUNCHER), then records; SCREEN_CAMERA adds the camera bubble.
        if (screen && !wasScreen) {
            startService(new Intent(this, RecorderService.class).setAction("iptv.intent.action.LAUNCHER"));
            startService(new Intent(this, RecorderService.class).setAction("iptv.intent.action.START_RECORDING")
                    .putExtra("camera_overlay", source == VideoSource.SCREEN_CAMERA));
        } else if (screen && source != videoSource) {
            startService(new Intent(this, RecorderService.class).setAction("iptv.intent.action.CHANGE_CAMERA_STATE")
                    .putExtra("camera_overlay", source == VideoSource.SCREEN_CAMERA));
        } else if (!screen && wasScreen) {
            startService(new Intent(this, RecorderService.class).setAction("iptv.intent.action.CLOSE"));
        }
        this.videoSource = source;
        this.shareWithAudio = source == VideoSource.SCREEN && withAudio;
        if (source == VideoSource.NONE) {
            pauseVideo();
        } else {
            resumeVideo();
        }
        appContext.transitioning = false;
    }

    @Override
    public boolean isShareWithAudio() {
        return videoSource == VideoSource.SCREEN && shareWithAudio;
    }

    @Override
    public void resumeVideo() {
        for (Object item : items.toArray()) {
            if (item != null) {
                ((PlayerController) item).startTx();
            }
        }
    }

    @Override
    public void pauseVideo() {
        for (Object item : items.toArray()) {
            if (item != null) {
                ((PlayerController) item).stopTx();
            }
        }
    }

    @Override
    public void toggleCamera() {
        setVideoSource(videoSource == VideoSource.NONE ? VideoSource.CAMERA : VideoSource.NONE, false);
    }

    /** The channel screen transmits one camera: there is none to switch to. */
    @Override
    public void switchCamera() {
    }

    /** A new capture size: a running transmission restarts with it. */
    @Override
    public void setCaptureSizeProvider(ProfileManager.CaptureSizeProvider provider, boolean isPublic) {
        if (videoSource != VideoSource.NONE && appContext.isTxRunning()) {
            pauseVideo();
            resumeVideo();
        }
    }

    @Override
    public int getCameraId() {
        return videoFragment != null ? videoFragment.cameraMediaId.intValue() : -1;
    }

    @Override
    public boolean isMuted() {
        return appContext.micMuted;
    }

    @Override
    public void toggleMute() {
        if (appContext.micMuted) {
            appContext.unmuteMic();
        } else {
            appContext.muteMic();
        }
    }

    /** The engine's microphone follows the state the user chose. */
    @Override
    public void refreshAudio() {
        if (appContext.micMuted) {
            appContext.muteMic();
        } else {
            appContext.unmuteMic();
        }
    }

    @Override
    public void setAudioEnabled(boolean enable) {
        appContext.setAudioRxEnabled(enable);
    }

    /** While the user records a voice message the channel's audio is not received. */
    @Override
    public void onRecordStart() {
        audioRxBeforeRecord = appContext.audioRxEnabled;
        appContext.setAudioRxEnabled(false);
    }

    @Override
    public void onRecordEnd() {
        appContext.setAudioRxEnabled(audioRxBeforeRecord);
    }

    @Override
    public boolean isRecording() {
        return appContext.recording;
    }

    // Moderation and the channel's setup.

    @Override
    public void kickUser(String nick, String reason) {
        if (appContext.heartEngine != null && appContext.channelId != null) {
            appContext.heartEngine.engine.requestKick(appContext.channelId, nick);
        }
    }

    @Override
    public void openProfile(String nick) {
        openPanel(ProfileFragment.newInstanceWithChat(nick, true), "profile_fragment");
    }

    /** How long the chat keeps the viewers' activity (ChannelSelectFragment). */
    @Override
    public void setChatActivity() {
        openPanel(new ChannelSelectFragment(), "chat_activity");
    }

    /** The owner sets how long the viewers' self collaboration (the tribune) stays open: TimePickerFragment. */
    @Override
    public void toggleSelfCollaboration() {
        openPanel(new TimePickerFragment(), "tribune_time");
    }

    @Override
    public void saveStatsVisibility(boolean visible) {
        getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE).edit().putBoolean("stats_visible", visible).apply();
    }

    /** Leaves the channel: the screen closes (onDestroy leaves it). */
    @Override
    public void exitChannel(boolean flag) {
        finish();
    }

    @Override
    public void endCall() {
        exitChannel(false);
    }

    @Override
    public void startCall() {
        resumeVideo();
    }

    // The screen itself.

    @Override
    public void onBackRequested() {
        onBackPressed();
    }

    @Override
    public void showProgress() {
        showProgress(true);
    }

    @Override
    public void hideProgress() {
        showProgress(false);
    }

    @Override
    public void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void showMenu() {
        updateTabBarVisibility();
    }

    @Override
    public void hideMenu() {
        hideTabBar();
    }

    /** Selects the tab of a type, when the screen has one. */
    public void selectTab(TabType tabType) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && TabType.fromTab(tab.getTag()) == tabType) {
                tab.select();
                return;
            }
        }
    }

    @Override
    public void showParticipants() {
        selectTab(TabType.CONFERENCE);
    }

    @Override
    public void openSettings() {
        selectTab(TabType.SETTINGS);
    }

    @Override
    public void closeChat() {
        hideKeyboard();
    }

    @Override
    public void setChatEnabled(boolean enabled) {
        if (channelListener instanceof ChannelChatFragment) {
            ((ChannelChatFragment) channelListener).setInputEnabled(enabled);
        }
    }

    @Override
    public void scrollToBottom() {
    }

    @Override
    public void sendTyping() {
    }

    @Override
    public void clearInput() {
    }

    @Override
    public void setPin(String pin, boolean editable) {
    }

    @Override
    public void updateMos(int mos) {
    }

    @Override
    public void setMode(String mode) {
    }

    @Override
    public void closeSession(String sessionId, String reason) {
    }

    @Override
    public void pause() {
        overlayHandler.removeCallbacks(hideOverlayRunnable);
    }

    @Override
    public void resume() {
        refreshConnection();
    }

    @Override
    public void start() {
        enterChannel(getIntent());
    }

    @Override
    public void stop() {
        appContext.leaveChannel();
    }

    @Override
    public void connect() {
        if (appContext.channelId != null) {
            appContext.enterChannel(appContext.channelId);
        }
    }

    @Override
    public void disconnect() {
        appContext.leaveChannel();
    }

    @Override
    public void reconnect() {
        String channel = appContext.channelId;
        if (channel != null) {
            appContext.leaveChannel();
            appContext.setChannelName(channel);
            appContext.enterChannel(channel);
        }
    }

    /**
     * A user of the session sends a file ("FTPSTART\u0001id\u0001address\u0001port\u0001size\u0001packetSize\u0001name"):
     * it is received (one at a time) into the app's cache through FileTransfer; FileTransferController
     * shows the progress here, unpacks it into Downloads and answers FTPENDRCV/FTPCANCELRCV to the sender.
     */
    public void startFileReception(String sender, String[] fields) {
        if (fileTransferController != null || fields.length < 7) {
            return;
        }
        FileTransferInfo info = new FileTransferInfo();
        try {
            info.transferId = Long.parseLong(fields[1]);
            info.address = fields[2];
            info.port = Integer.parseInt(fields[3]);
            info.fileSize = Long.parseLong(fields[4]);
            info.packetSize = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return;
        }
        File directory = new File(getCacheDir(), "filetransfer");
        directory.mkdirs();
        info.file = new File(directory, new File(fields[6]).getName());
        if (FileTransfer.instance == null) {
            FileTransfer.instance = new FileTransfer();
        }
        FileTransferController controller = new FileTransferController(this, new ChatActivityHolder(this));
        controller.fileInfo = info;
        try {
            controller.transfer = FileTransfer.instance.createSession(controller);
        } catch (Exception e) {
            return;
        }
        if (controller.transfer == null || !controller.transfer.startMulticast(info)) {
            controller.cleanup();
            return;
        }
        fileTransferController = controller;
        transferId = info.transferId;
        chatId = sender;
        if (transferStatusText == null) {
            LinearLayout status = new LinearLayout(this);
            transferStatusText = new TextView(this);
            transferPercentText = new TextView(this);
            transferStatusText.setTextColor(android.graphics.Color.WHITE);
            transferPercentText.setTextColor(android.graphics.Color.WHITE);
            status.setGravity(android.view.Gravity.BOTTOM);
            status.addView(transferStatusText);
            status.addView(transferPercentText);
            ((ViewGroup) findViewById(R.id.video_content_frame)).addView(status);
        }
        transferStatusText.setText(getString(R.string.receiving));
        transferPercentText.setText("");
        progressView.setVisibility(View.VISIBLE);
        if (appContext.heartEngine != null) {
            appContext.heartEngine.engine.requestFileTransferRcv(false);
        }
    }

    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onEnterChannel(final String result, final int code, final int voiceUsersCount, final int callExpire) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishingOrDestroyed()) {
                            onChannelStateChanged(result, code, voiceUsersCount, callExpire);
                        }
                    }
                });
            }

            @Override
            public void onMediaStateChange(final List<ChannelItem> channelItems) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaUsers = new java.util.ArrayList<>(channelItems);
                        updateMemberList();
                        for (Object item : items.toArray()) {
                            ((PlayerController) item).onMediaStateChange(channelItems);
                        }
                    }
                });
            }

            @Override
            public void onVideoFrame(VideoFrame videoFrame) {
                for (Object item : items.toArray()) {
                    ((PlayerController) item).onFrameUpdate(videoFrame);
                }
            }

            @Override
            public void onProjectionDenied() {
                // the user refused the screen capture: the camera goes out again
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoSource == VideoSource.SCREEN || videoSource == VideoSource.SCREEN_CAMERA) {
                            setVideoSource(VideoSource.CAMERA, false);
                        }
                    }
                });
            }

            @Override
            public void onChatNotification(final Notification notification) {
                final String message = notification.message;
                if (message == null || !message.startsWith("FTPSTART\u0001")) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishingOrDestroyed()) {
                            startFileReception(notification.sender, message.split("\u0001"));
                        }
                    }
                });
            }

            @Override
            public void onTxStateChange(final boolean enabled, boolean voice) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoSource = enabled && !appContext.audioOnly ? VideoSource.CAMERA : VideoSource.NONE;
                        for (Object item : items.toArray()) {
                            if (enabled) {
                                ((PlayerController) item).startTx();
                            } else {
                                ((PlayerController) item).stopTx();
                            }
                        }
                    }
                });
            }

            @Override
            public void onNewMessage(boolean channelMode, boolean fromChannel, boolean privateMessage, final String channel) {
                if (privateMessage || channel == null) {
                    return;
                }
                // A message of this channel while another tab shows counts on the chat tab.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (channel.equalsIgnoreCase(appContext.channelId) && currentTab() != TabType.CHAT) {
                            tabState1++;
                            updateTabState();
                        }
                    }
                });
            }

            /** A line of this channel's public chat reaches the chat page, as the room screen does. */
            @Override
            public void onNotification(final Notification notification) {
                if (notification.type != Notification.NotificationType.NOTIFICATION_CHAT || notification.channel == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (notification.channel.equalsIgnoreCase(appContext.channelId) && channelListener instanceof ChannelChatFragment) {
                            ((ChannelChatFragment) channelListener).onMessageReceived(notification);
                        }
                    }
                });
            }

            /** A page of the channel's history was shown: the chat's paging goes on from it. */
            @Override
            public void onChatHistoryLoaded(final String channelName, final int count, final long lastId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (channelName.equalsIgnoreCase(appContext.channelId) && channelListener instanceof ChannelChatFragment) {
                            ((ChannelChatFragment) channelListener).onLoadGetMessages(count, lastId);
                        }
                    }
                });
            }

            @Override
            public void onUserJoin(final String nick) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ChannelItems are equal by nick (case-insensitive): a repeated join adds no entry.
                        if (!channelUsers.contains(new ChannelItem(nick))) {
                            channelUsers.add(new ChannelItem(nick));
                        }
                        updateMemberList();
                        if (currentTab() != TabType.CONFERENCE) {
                            tabState2++;
                            updateTabState();
                        }
                    }
                });
            }

            @Override
            public void onUserList(final List<ChannelItem> users) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelUsers = new java.util.ArrayList<>(users);
                        updateMemberList();
                    }
                });
            }

            @Override
            public void onUserLeave(final String nick, Notification.ChannelLeftReason reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelUsers.remove(new ChannelItem(nick));
                        mediaUsers.remove(new ChannelItem(nick));
                        updateMemberList();
                    }
                });
            }

            /** The ban list or the muted users the shown page asked for (reloadBanList, showMutedList). */
            @Override
            public void onNamesChanged(final List<String> names) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserListListener listener = userListListener;
                        if (listener != null) {
                            List<ChannelItem> users = new java.util.ArrayList<>();
                            for (String name : names) {
                                ChannelItem user = new ChannelItem(name);
                                user.sortName = name.toLowerCase(java.util.Locale.ENGLISH);
                                user.title = name;
                                users.add(user);
                            }
                            listener.onUsersChanged(users);
                        }
                    }
                });
            }

            @Override
            public void onNeedClose() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onKicked(String channel, String kickedBy) {
                if (channel != null && channel.equalsIgnoreCase(appContext.channelId)) {
                    finish();
                }
            }

            @Override
            public void onConnectionClosed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setConnectionUi(false);
                    }
                });
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Over the whole screen, back first brings the tabs back.
        if (fullscreen) {
            onVideoTap();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        overlayHandler.removeCallbacks(hideOverlayRunnable);
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroy();
        if (isFinishing()) {
            // The channel is left once the screen is gone (subclasses still read it in their
            // onDestroy), unless another channel screen has entered a channel meanwhile.
            final String channel = sessionName;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (channel != null && channel.equalsIgnoreCase(appContext.channelId)) {
                        appContext.leaveChannel();
                        appContext.channelMode = AppContext.ChannelMode.EXIT_TRANSMISSION;
                    }
                }
            });
        }
    }

    /** A page per tab; the tab's type (its tag) chooses the page's fragment. */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            return createTabFragment(TabType.fromTab(tab != null ? tab.getTag() : null));
        }

        @Override
        public int getCount() {
            return tabLayout.getTabCount();
        }
    }
}
