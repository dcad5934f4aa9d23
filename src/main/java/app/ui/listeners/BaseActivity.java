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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.channel.model.ChannelItem;
import app.channel.model.ChannelListener;
import app.channel.model.ChatMarker;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.FileTransferController;
import app.chat.ServicesController;
import app.database.ChatDatabase;
import app.video.VideoFrame;
import chat.fragment.AvSettingsFragment;
import chat.fragment.BanListFragment;
import chat.fragment.ChangeWelcomeMessageFragment;
import chat.fragment.ChannelBannerFragment;
import chat.fragment.ChannelEventFragment;
import chat.fragment.ChannelEventSetupFragment;
import chat.fragment.FocusSetupFragment;
import chat.fragment.MutedUsersFragment;
import chat.fragment.SendNotificationFragment;
import chat.fragment.VideoFragment;
import chat.fragment.YoutubePlaylistFragment;
import tv.ip.my.activities.MatchesActivity;
import tv.ip.my.activities.TabType;
import tv.ip.school.box.R;

/**
 * The channel screen: the channel's video (VideoFragment) on top, a tab bar with a page per tab
 * below it (chat, conference, options, web, room). Subclasses choose the tabs (setupTabs) and the
 * fragment of each tab (createTabFragment). Opened with EXTRA_CHANNEL (and EXTRA_CHANNEL_PRIVATE)
 * by BaseActivity2.openChannel; it enters the channel and hands the engine's media events to the
 * registered player controllers (the VideoFragment).
 */
public abstract class BaseActivity extends BaseActivity2 {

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

    /** The media the video shows alone (0: all of them). */
    public int selectedMediaId;

    public FileTransferController fileTransferController;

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
        appContext.setChannelName(channel);
        appContext.setPrivate(intent.getBooleanExtra("EXTRA_CHANNEL_PRIVATE", false));
        appContext.channelMode = AppContext.ChannelMode.TRANSMISSION;
        this.sessionName = channel;
        this.titleView.setText(channel);
        setConnectionUi(false);
        appContext.enterChannel(channel);
        updateTopicIcon();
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
                    tabLayout.addTab(tabLayout.newTab());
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

    public boolean isFullscreen() {
        return fullscreen;
    }

    /** A tap on the video: switches between the video over the whole screen and the tabs. */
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
    public void onMediaSelected(int mediaId) {
        this.selectedMediaId = mediaId;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    // The tab pages hand themselves to the screen (through ChatScreenContract).

    public void registerChannelListener(ChannelListener listener) {
        this.channelListener = listener;
    }

    public void setConferenceList(ConferenceListListener listener) {
        this.conferenceListener = listener;
    }

    public void clearConferenceList() {
        this.conferenceListener = null;
    }

    public void setChannelOptionsCallback(ChannelOptionsCallback callback) {
        this.channelOptionsCallback = callback;
    }

    public void registerUserListListener(UserListListener listener) {
        this.userListListener = listener;
    }

    public void setUserListListener(UserListListener listener) {
        this.userListListener = listener;
    }

    public void unregisterUserListListener() {
        this.userListListener = null;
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
        intent.putExtra("skey", ChatDatabase.instance.getChannelPollData(appContext.channelId));
        startActivity(intent);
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

    public void editBanner() {
        openPanel(new ChannelBannerFragment(), "channel_banner");
    }

    public void editWelcomeMessage() {
        openPanel(new ChangeWelcomeMessageFragment(), "welcome_message");
    }

    /** The owner and moderators set the channel's event up; the others see it. */
    public void openChannelEvent() {
        if (appContext.isOwner() || appContext.isModerator()) {
            openPanel(new ChannelEventSetupFragment(), "channel_event_setup");
        } else {
            openPanel(new ChannelEventFragment(), "channel_event");
        }
    }

    public void editWindowFocus() {
        openPanel(new FocusSetupFragment(), "window_focus");
    }

    public void openAudioSettings() {
        openPanel(new AvSettingsFragment(), "av_settings");
    }

    public void sendNotification() {
        openPanel(new SendNotificationFragment(), "send_notification");
    }

    public void editYoutubePlaylist() {
        openPanel(new YoutubePlaylistFragment(), "youtube_playlist");
    }

    /** The ban list; it is asked of the server when shown. */
    public void showBanList() {
        openPanel(new BanListFragment(), "ban_list");
        reloadBanList();
    }

    public void reloadBanList() {
        appContext.loadBannedUsers();
    }

    /** The users muted in the chat; they are asked of the server when shown. */
    public void showMutedList() {
        openPanel(new MutedUsersFragment(), "muted_users");
        appContext.requestMutedUsers(appContext.channelId);
    }

    /** Asks for the channel's new topic and sets it on the server. */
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
    public void setPlayerController(ChatMarker playerController) {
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

            @Override
            public void onUserJoin(String nick) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
                        UserListListener listener = userListListener;
                        if (listener != null) {
                            listener.onUsersChanged(users);
                        }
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
