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
import app.core.client.events.StreamController;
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

/**
 * Chat-only screen for a room: most screen contract methods for video, calls and user lists are
 * left empty or return fixed values.
 */
public class ChatRoomActivity extends BaseActivity2 implements ChatScreenContract {
    public AppImageView avatarView;
    public ChannelListener chatView;
    public ChannelInfo room;
    public TextView subtitleView;
    public TextView titleView;
    public View toolbarView;

    public ChatRoomActivity() {
        this.room = null;
    }

    @Override
    public String getChatTitle() {
        ChannelInfo channelInfo = this.room;
        return channelInfo != null ? channelInfo.topic : "";
    }

    @Override
    public void showUserList() {
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void hideKeyboard() {
    }

    @Override
    public boolean isConferenceActive() {
        return false;
    }

    @Override
    public StreamController getStreamController() {
        return null;
    }

    @Override
    public void onVideoStopped() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void addUserListListener(BaseActivity.UserListListener listener) {
    }

    @Override
    public String getChannelName() {
        // Throws if room is null, which onCreate avoids by finishing when no room is found.
        return this.room.name;
    }

    @Override
    public void openChannelOptions() {
    }

    @Override
    public void onChatClosed() {
    }

    @Override
    public void toggleMicrophone() {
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

    @Override
    public void setFullScreen(boolean enabled) {
    }

    @Override
    public void setUnreadCount(int count) {
    }

    @Override
    public void showParticipants() {
    }

    @Override
    public void hideParticipants() {
    }

    @Override
    public void onChatReady() {
        // Callback may arrive on another thread; view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).setInputEnabled(true);
                    ChatRoomActivity.this.chatView.setReady(true);
                    if (ChatRoomActivity.this.room.open) {
                        ChatRoomActivity.this.chatView.setOpen(true);
                    } else {
                        ChatRoomActivity.this.chatView.setOpen(false);
                    }
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).resetMessages();
                }
                ChatRoomActivity chatRoomActivity = ChatRoomActivity.this;
                // History is requested even when the chat view is not attached yet; id 0 asks from
                // the start.
                chatRoomActivity.controller.requestMessages(chatRoomActivity.room.name, 0L, "room");
            }
        });
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void setConferenceListListener(BaseActivity.ConferenceListListener listener) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void openSettings() {
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public String getChatType() {
        return "room";
    }

    @Override
    public void onCallStarted() {
    }

    @Override
    public void switchCamera() {
    }

    @Override
    public void raiseHand() {
    }

    @Override
    public boolean isHandRaised() {
        return false;
    }

    @Override
    public void lowerHand() {
    }

    @Override
    public ContextEventListener createEventListener() {
        return new ContextEventListener(this) {
            @Override
            public void onChatHistoryLoaded(String channelName, int count, long lastId) {
                // Events for other channels are ignored; names are compared without case.
                if (channelName.equalsIgnoreCase(ChatRoomActivity.this.room.name) && ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).onLoadGetMessages(count, lastId);
                }
            }

            @Override
            public void onMessageFailed(long messageId, long timestamp) {
                if (ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).onMessageFailed(messageId, timestamp);
                }
            }

            @Override
            public void onNotification(Notification notification) {
                if (notification.type == Notification.NotificationType.NOTIFICATION_CHAT) {
                    String channelName = notification.channel;
                    // Only chat notifications for this room with a non-null channel name reach the
                    // fragment.
                    if (channelName != null && channelName.equalsIgnoreCase(ChatRoomActivity.this.room.name) && ChatRoomActivity.this.chatView != null) {
                        ((ChannelChatFragment) ChatRoomActivity.this.chatView).onMessageReceived(notification);
                    }
                }
            }

            @Override
            public void onMessageSent(long messageId, long timestamp) {
                if (ChatRoomActivity.this.chatView != null) {
                    ((ChannelChatFragment) ChatRoomActivity.this.chatView).onMessageDelivered(messageId, timestamp);
                }
            }
        };
    }

    @Override
    public void showInviteDialog() {
    }

    @Override
    public void setChatView(ChannelListener chatView) {
        this.chatView = chatView;
    }

    @Override
    public void refreshChannel() {
    }

    @Override
    public void setVideoSource(BaseActivity.VideoSource source, boolean enabled) {
    }

    @Override
    public void onUserListChanged() {
    }

    @Override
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
    public void startRecording() {
    }

    @Override
    public int getCameraCount() {
        return 0;
    }

    @Override
    public int getScreenOrientation() {
        return 0;
    }

    @Override
    public void stopRecording() {
    }

    @Override
    public void showChat() {
    }

    @Override
    public void setChannelOptionsCallback(BaseActivity.ChannelOptionsCallback callback) {
    }

    @Override
    public void setChatVisible(boolean visible) {
    }

    @Override
    public void onEnteredBackground() {
    }

    @Override
    public void onEnteredForeground() {
    }

    @Override
    public void showChannelInfo() {
    }

    @Override
    public void setUserMuted(String user, boolean muted) {
    }

    @Override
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
        this.toolbarView.setVisibility(0);
        ((ImageButton) findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatRoomActivity.this.finish();
            }
        });
        this.avatarView.setImageURI(new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.classes_avatar)).build());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String string = extras.getString("EXTRA_CHANNEL");
            // room is set only when the extra names a known room in the registry.
            if (string != null && (this.room = this.controller.roomRegistry.rooms.get(string)) != null) {
                boolean open = this.room.open;
                this.titleView.setText(this.room.topic);
                this.subtitleView.setVisibility(8);
            }
        }
        // Without a known room the screen closes before adding the chat fragment, which relies on
        // room.
        if (this.room == null) {
            finish();
            return;
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.add(R.id.root_chat, RoomChatFragment.newInstance(3, null));
        // Allowing state loss keeps the commit from throwing if state has already been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
