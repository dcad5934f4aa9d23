/*
 * Shows the chat of a single room, found in the controller's room cache, through the screen
 * contract shared with full channel screens. onCreate resolves the room from the EXTRA_CHANNEL
 * extra and closes at once when it is missing. Otherwise it adds a RoomChatFragment, and the chat
 * view arrives later through setChannelListener. refreshMessages resets that view and asks the
 * controller for the room's history. The listener from createListener routes history, send,
 * notification and acknowledgement events to the view, filtered by room name where a name is
 * given. Most other contract methods are empty or return fixed values.
 */
package tv.ip.my.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import chat.fragment.ChannelChatFragment;
import chat.fragment.RoomChatFragment;
import app.chat.ContextEventListener;
import app.chat.JsonResponseCallback;
import app.channel.model.ChannelInfo;
import app.channel.model.ChannelListener;
import app.channel.model.ChatMarker;
import app.media.Notification;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.ChatScreenContract;
import app.client.media.ProfileManager;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class ChatRoomActivity extends BaseActivity2 implements ChatScreenContract {
    public AppImageView avatarView;
    public ChannelListener chatView;
    /**
     * Null until onCreate finds the room. getChannelName, getChannelId, refreshMessages and the
     * event listener read it without a check, so they rely on onCreate having succeeded.
     */
    public ChannelInfo room;
    public TextView subtitleView;
    public TextView titleView;
    public View toolbarView;

    public ChatRoomActivity() {
        this.room = null;
    }

    public String getScreenTitle() {
        ChannelInfo channelInfo = this.room;
        // Falls back to an empty title when no room has been found, so it can be called before or
        // without a room.
        return channelInfo != null ? channelInfo.topic : "";
    }

    public void showUserList() {
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public void hideKeyboard() {
    }

    public boolean isConferenceActive() {
        return false;
    }

    @Override
    public JsonResponseCallback getResponseCallback() {
        // Returns null, so callers of the contract get no response callback from a room screen.
        return null;
    }

    public void onVideoStopped() {
    }

    public void onVideoStarted() {
    }

    @Override
    public void addUserListListener(BaseActivity.UserListListener listener) {
    }

    @Override
    public String getChannelName() {
        return this.room.name;
    }

    @Override
    public void showMenu() {
    }

    @Override
    public void closeChat() {
    }

    @Override
    public void toggleMute() {
    }

    @Override
    public void removeUserListListener(BaseActivity.UserListListener listener) {
    }

    @Override
    public void toggleCamera() {
    }

    @Override
    public BaseActivity.VideoSource getVideoSource() {
        return null;
    }

    public void setFullScreen(boolean enabled) {
    }

    public void setUnreadCount(int count) {
    }

    @Override
    public void showParticipants() {
    }

    public void hideParticipants() {
    }

    /**
     * Posts to the UI thread because the view calls must run there, whatever thread calls this.
     * When a chat view is registered, it is re-enabled, marked ready, given the room's open flag
     * and cleared before fresh history is requested.
     */
    @Override
    public void refreshMessages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The casts assume the registered listener is a ChannelChatFragment; any other
                // ChannelListener would throw ClassCastException on the UI thread.
                if (ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).setInputEnabled(true);
                    ChatRoomActivity.this.chatView.setReady(true);
                    // Mirrors the room's open flag onto the view on each refresh, so a room that
                    // has closed since the last refresh shows as closed.
                    if (ChatRoomActivity.this.room.open) {
                        ChatRoomActivity.this.chatView.setOpen(true);
                    } else {
                        ChatRoomActivity.this.chatView.setOpen(false);
                    }
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).resetMessages();
                }
                ChatRoomActivity chatRoomActivity = ChatRoomActivity.this;
                // The request is sent even when no chat view is registered yet, with the same
                // "room" path that getChannelPath reports.
                chatRoomActivity.controller.requestMessages(chatRoomActivity.room.name, 0L, "room");
            }
        });
    }

    public void onConnectionLost() {
    }

    @Override
    public void setConferenceListListener(BaseActivity.ConferenceListListener listener) {
    }

    public void showMessage(String message) {
    }

    @Override
    public void openSettings() {
    }

    @Override
    public void endCall() {
    }

    @Override
    public String getChannelPath() {
        // Fixed path for this screen's message requests, as used in refreshMessages.
        return "room";
    }

    @Override
    public void startCall() {
    }

    @Override
    public void switchCamera() {
    }

    public void raiseHand() {
    }

    public boolean isHandRaised() {
        return false;
    }

    public void lowerHand() {
    }

    @Override
    public ContextEventListener createListener() {
        // Each handler checks chatView for null, since events can arrive before setChannelListener
        // has been called.
        return new ContextEventListener(this) {
            @Override
            public void onChatHistoryLoaded(String channelName, int count, long lastId) {
                // The room is matched case-insensitively, so history for "Math" also reaches a
                // room named "math". History for other rooms is ignored.
                if (channelName.equalsIgnoreCase(ChatRoomActivity.this.room.name) && ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).onLoadGetMessages(count, lastId);
                }
            }

            @Override
            public void onMessageSent(long messageId, long timestamp) {
                if (ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).onMessageFailed(messageId, timestamp);
                }
            }

            @Override
            public void onNotification(Notification notification) {
                // Only chat notifications reach the view, and only when their channel names this
                // room, ignoring case. A notification with a null channel is dropped.
                if (notification.type == Notification.NotificationType.NOTIFICATION_CHAT) {
                    String channelName = notification.channel;
                    if (channelName != null && channelName.equalsIgnoreCase(ChatRoomActivity.this.room.name) && ChatRoomActivity.this.chatView != null) {
                        ((ChannelChatFragment) ChatRoomActivity.this.chatView).onMessageReceived(notification);
                    }
                }
            }

            @Override
            public void onAckReceived(long messageId, long timestamp) {
                // Acknowledgements carry only a message id and timestamp, so they are passed on
                // without a room check.
                if (ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).onMessageDelivered(messageId, timestamp);
                }
            }
        };
    }

    public void showInviteDialog() {
    }

    @Override
    public void setChannelListener(ChannelListener chatView) {
        // Stored for the listener callbacks and refreshMessages. While it is null, they all skip
        // their view updates.
        this.chatView = chatView;
    }

    public void refreshChannel() {
    }

    @Override
    public void setVideoSource(BaseActivity.VideoSource source, boolean enabled) {
    }

    public void onUserListChanged() {
    }

    public void onPermissionsGranted() {
    }

    @Override
    public void setCaptureSizeProvider(ProfileManager.CaptureSizeProvider provider, boolean enabled) {
    }

    @Override
    public boolean isMuted() {
        return false;
    }

    @Override
    public void onRecordStart() {
    }

    public int getCameraCount() {
        return 0;
    }

    public int getScreenOrientation() {
        return 0;
    }

    @Override
    public void onRecordEnd() {
    }

    public void showChat() {
    }

    @Override
    public void setChannelOptionsCallback(BaseActivity.ChannelOptionsCallback callback) {
    }

    @Override
    public void setChatEnabled(boolean visible) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    public void showChannelInfo() {
    }

    public void setUserMuted(String user, boolean muted) {
    }

    public void onUserRenamed(String oldName, String newName) {
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public void onChatMarker(ChatMarker marker) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("ChatRoomActivity", "onCreate");
        isSecondaryActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);
        this.toolbarView = findViewById(R.id.toolbar_chat_full);
        this.avatarView = (AppImageView) findViewById(R.id.img_avatar_full_chat);
        this.titleView = (TextView) findViewById(R.id.txt_title_full_chat);
        this.subtitleView = (TextView) findViewById(R.id.txt_subtitle_full_chat);
        findViewById(R.id.tool_bar);
        // The full-chat toolbar, with its close button, avatar, title and subtitle, is shown for a
        // room. The close button only finishes this screen.
        this.toolbarView.setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatRoomActivity.this.finish();
            }
        });
        // Builds a res: URI whose path is the drawable's id in decimal, so the avatar comes from a
        // packaged resource.
        this.avatarView.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.classes_avatar)).build());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String string = extras.getString("EXTRA_CHANNEL");
            // The room is assigned inside the condition. A missing extra, a null name or a name
            // not in roomCache leaves room null; a found room's topic becomes the title and the
            // subtitle is hidden.
            if (string != null && (this.room = this.controller.roomCache.rooms.get(string)) != null) {
                boolean open = this.room.open;
                this.titleView.setText(this.room.topic);
                this.subtitleView.setVisibility(View.GONE);
            }
        }
        // Without a room, the screen closes before any fragment is added, since the room reads
        // elsewhere in this class assume room is set.
        if (this.room == null) {
            finish();
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // commitAllowingStateLoss commits even if the activity state was already saved. The cost
        // is that the fragment addition can be lost if the activity is restored from that saved
        // state.
        transaction.add(R.id.root_chat, RoomChatFragment.newInstance(3, null));
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // The channel screen's operations (calls, streams, moderation, channel setup) that a chat-only
    // room has none of: left empty or fixed, like the ones above.

    @Override
    public String getChannelId() {
        // The room's name serves as both channel id and channel name.
        return this.room.name;
    }

    @Override
    public String getUserNick() {
        // The nickname is read from the controller on each call.
        return this.controller.getNickname();
    }

    @Override
    public boolean isVideoStreamReady() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isShowingSelf() {
        return false;
    }

    @Override
    public int getUserCount() {
        return 0;
    }

    @Override
    public int getCameraId() {
        return 0;
    }

    @Override
    public int getShownStream() {
        return 0;
    }

    @Override
    public int getStreamCount() {
        return 0;
    }

    @Override
    public void closeSession(String sessionId, String reason) {
    }

    @Override
    public void kickUser(String nick, String reason) {
    }

    @Override
    public void setPin(String pin, boolean editable) {
    }

    @Override
    public void updateMos(int mos) {
    }

    @Override
    public void showStream(int stream) {
    }

    @Override
    public void setAudioEnabled(boolean enable) {
    }

    @Override
    public void saveStatsVisibility(boolean visible) {
    }

    @Override
    public void exitChannel(boolean flag) {
    }

    @Override
    public void setMode(String mode) {
    }

    @Override
    public void openProfile(String nick) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void onBackRequested() {
    }

    @Override
    public void start() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void connect() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void sendTyping() {
    }

    @Override
    public void scrollToBottom() {
    }

    @Override
    public void hideMenu() {
    }

    @Override
    public void updateTitle() {
    }

    @Override
    public void clearInput() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void reconnect() {
    }

    @Override
    public void reloadBanList() {
    }

    @Override
    public void setChatActivity() {
    }

    @Override
    public void toggleSelfCollaboration() {
    }

    @Override
    public void openChannelEvent() {
    }

    @Override
    public void openAudioSettings() {
    }

    @Override
    public void sendNotification() {
    }

    @Override
    public void editWelcomeMessage() {
    }

    @Override
    public void editYoutubePlaylist() {
    }

    @Override
    public void editWindowFocus() {
    }

    @Override
    public void editBanner() {
    }

    @Override
    public void showBanList() {
    }

    @Override
    public void showMutedList() {
    }

    @Override
    public void editTopic() {
    }

    @Override
    public void updateChannelEventViews() {
    }

    // A room shows no video: nothing is laid out, shared or transmitted.

    @Override
    public void onVideoTap() {
    }

    @Override
    public void onMediaSelected(int mediaId) {
    }

    @Override
    public void applyPipLayout() {
    }

    @Override
    public boolean isShareWithAudio() {
        return false;
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void resumeVideo() {
    }

    @Override
    public void refreshAudio() {
    }

    /** The room's title shows anew. */
    @Override
    public void refresh() {
        // Unlike most room reads in this class, this one checks for null, so refresh does nothing
        // before a room is found.
        if (this.room != null) {
            this.titleView.setText(this.room.topic);
        }
    }
}
