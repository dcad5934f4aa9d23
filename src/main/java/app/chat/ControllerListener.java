/*
 * Sets the callback contract between AppContext and the screens. Every implementation must supply
 * each abstract method, while the default methods are empty hooks that a screen overrides only
 * when it cares about the event. The events cover session and auth state, messages and their acks,
 * channel and user lists, notifications, media and uploads, and the connection lifecycle. The
 * single-argument onConnectionChanged is the one default with behaviour: it forwards to the
 * two-argument form with resuming false, so a screen that overrides only the two-argument form
 * still receives every connection change.
 */
package app.chat;

import java.util.List;

import app.channel.model.ChannelItem;
import app.channel.model.ChatMessage;
import app.channel.model.GroupInfo;
import app.channel.model.MediaUploadItem;
import app.channel.model.PushMessage;
import app.media.Notification;
import app.video.FrameInfo;
import app.video.VideoFrame;

/**
 * The events AppContext delivers to the screens. ContextEventListener implements every abstract
 * callback with its (mostly empty) default; the default methods below are the events that only
 * some screens override.
 */
public interface ControllerListener {

    /**
     * Every method from here through onRefresh is abstract, so adding one forces a change in every
     * implementing class, ContextEventListener included. The two flags are independent parameters,
     * so any of their four combinations can be delivered.
     */
    void onStateFlags(boolean offline, boolean signedIn);

    void onJoinedGroup(String targetUserId);

    void onSessionUpdated(int sessionId, String userId, String email, String level, boolean subChat, String publicKey, int status);

    void onAuthStateChanged(boolean authenticated, boolean signed, String levelText, String levelImage);

    void onUser(String userId);

    void onOtherUser(String otherUserId);

    void onTimeChanged(long deltaTs);

    void onStatusChanged(String status);

    void onPairChanged(String userId, String otherUserId);

    void onPairUpdated(String userId, String otherUserId);

    void onKeyChanged(String key);

    void onOnlineChanged(boolean online);

    void onMessage(String text);

    void onMessageAdded(ChatMessage info);

    void onMessageUpdated(ChatMessage info);

    /**
     * The seq and reqId pair here is the ack that ChatRoomController.sendChatMessage describes for
     * a message sent to a room.
     */
    void onAckReceived(long seq, long reqId);

    void onMessageSent(long sourceId, long sequence);

    void onSyncStart();

    void onSyncEnd();

    void onNameChanged(String status);

    void onTopicChanged(String topic);

    void onConnectionLost();

    void onAccountChanged(PushMessage ai);

    void finishActivity();

    void onGroupInfoChanged(GroupInfo info);

    void onOtherViewerCount(int count);

    void onNamesChanged(List<String> names);

    void onChannelsChanged(List<ChannelItem> items);

    void onLoginStart();

    void onListChanged(List<ChannelItem> items);

    void onProgramsChanged(List<ChannelItem> items);

    void onItemsAdded(List<ChannelItem> items);

    void onNotification(Notification notification);

    void onNotificationUpdated(Notification notification);

    void onStatusUpdated(long notificationId, Notification.NotificationStatus notificationStatus, boolean success);

    void onRequestError(String message, Notification.ChannelLeftReason reason);

    void onIdsChanged(List<Long> notificationIds);

    void onOpen();

    void onModeChanged(boolean like, boolean gift, boolean claim, String email);

    void onFrameInfo(FrameInfo fi);

    void onStart();

    void onStop();

    void onStateChanged();

    void onBlocked();

    void onClose();

    void onPause();

    void onRequest(VideoFrame videoFrame);

    void onReset();

    void onUpdate();

    void onAppForeground();

    void onEmpty();

    void onEnabledChanged(boolean enabled);

    void onFlagsChanged(boolean visible, boolean enabled);

    void onMuteChanged(boolean muted);

    void onFlagChanged(boolean flag);

    void onInfoChanged(String title, String artist, String album, String imageUrl);

    void onLevelChanged(int level);

    void onDetailsChanged(String title, String artist, String album, String imageUrl);

    void onIndexChanged(int index);

    void onRangeChanged(String label, int start, int end);

    void onEntryAdded(String title, int count, long index);

    void onEntryUpdated(String label, int count, int startFrom, int end);

    void onIdle();

    void onResume();

    void onUploadState(MediaUploadItem item, int index);

    /**
     * This is the last abstract callback; events that only some screens need go below as defaults,
     * so existing implementations keep compiling.
     */
    void onRefresh();

    // Events that the screens override in their own ContextEventListener subclasses.

    /** A reply of the REST client (ServicesController) arrived. */
    default void onMasRequestCompleted(Notification notification) {
    }

    /** The REST client had no credentials for a request. */
    default void onMasAuthMissing() {
    }

    /** The realtime connection went up or down (ListenerNotifyRunnable). */
    default void onConnectionChanged(boolean connected) {
        // Forwarding keeps both overloads consistent. A screen that overrides this one-argument
        // form replaces the forward, and then the two-argument form is not reached through this
        // path.
        onConnectionChanged(connected, false);
    }

    /** resuming: the change was seen when a screen came back (the main screen passes it on). */
    default void onConnectionChanged(boolean connected, boolean resuming) {
    }

    /**
     * An empty default like this lets AppContext deliver the event to any listener, while a screen
     * that ignores it writes no code.
     */
    default void onMessageFailed(ChatMessage message) {
    }

    default void onMessageDownloaded(ChatMessage message) {
    }

    /** Open Graph preview of a link typed in a chat; all null when none could be read. */
    default void onOpenGraphResult(String host, String title, String description, String image) {
    }

    default void onProjectionDenied() {
    }

    default void onAppInBackground() {
    }

    default void onAudioDeviceChanged() {
    }

    default void onAudioDownloaded(ChatMessage message) {
    }

    default void onAuthenticationFailed() {
    }

    /**
     * One mode change arrives per call as a character plus a parameter, with added and removed
     * passed as separate flags rather than a single one.
     */
    default void onChannelMode(boolean added, boolean removed, String modeChar, String modeParam) {
    }

    default void onChatHistoryLoaded(String channelName, int count, long lastId) {
    }

    /** A chat push (NOTIFICATION_CHAT) was received. */
    default void onChatNotification(Notification notification) {
    }

    default void onConnectStart() {
    }

    default void onConnecting() {
    }

    default void onConnectionClosed() {
    }

    default void onConnectionFailed() {
    }

    default void onConversationChanged() {
    }

    default void onDisconnected(String error) {
    }

    /**
     * The outcome of entering a channel comes both as a result string and as a numeric code.
     */
    default void onEnterChannel(String result, int code, int voiceUsersCount, int callExpire) {
    }

    default void onError(String errorData) {
    }

    default void onKicked(String channel, String kickedBy) {
    }

    default void onMediaMissing(ChatMessage message) {
    }

    default void onMediaStateChange(List<ChannelItem> channelItems) {
    }

    default void onNeedClose() {
    }

    default void onNewMessage(boolean channelMode, boolean fromChannel, boolean privateMessage, String channel) {
    }

    default void onOnlineUsersChanged(List<String> users) {
    }

    default void onPhoneStateRequired() {
    }

    default void onRefreshRequested() {
    }

    default void onSessionReset(String sipServer) {
    }

    /** Show (or hide) the media player overlay of the current screen. */
    default void onShowPlayer(boolean show, boolean entrance, boolean animate, String value) {
    }

    default void onStartingEngine() {
    }

    default void onStartingSignedIn() {
    }

    default void onSyncFinished(String result) {
    }

    default void onTxStateChange(boolean enabled, boolean voice) {
    }

    default void onUserJoin(String nick) {
    }

    /**
     * The reason uses the same Notification.ChannelLeftReason type that onRequestError receives.
     */
    default void onUserLeave(String nick, Notification.ChannelLeftReason reason) {
    }

    default void onUserList(List<ChannelItem> users) {
    }

    default void onUserOffline(String nick) {
    }

    default void onUserOnline(String nick) {
    }

    default void onUserUpdated(String nick) {
    }

    /**
     * This is an empty default, unlike onRequest above, which also takes a VideoFrame but must be
     * implemented by every listener.
     */
    default void onVideoFrame(VideoFrame videoFrame) {
    }
}
