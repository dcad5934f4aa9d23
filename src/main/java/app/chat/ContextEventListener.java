/*
 * Implements ControllerListener as a mostly empty adapter bound to an optional Android Context, so
 * a screen can override just the callbacks it needs. Only four callbacks do work here.
 * onJoinedGroup either warns about an invalid group or opens the private message screen.
 * onTimeChanged and onSyncEnd write a log line, and finishActivity closes the hosting activity.
 * Each of the four returns at once when context is null, so an instance built with the no-arg
 * constructor does nothing until context is assigned. The remaining callbacks ignore their
 * arguments.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import app.channel.model.ChannelItem;
import app.channel.model.ChatMessage;
import app.channel.model.GroupInfo;
import app.channel.model.MediaUploadItem;
import app.channel.model.PushMessage;
import app.media.AppLog;
import app.media.Notification;
import app.ui.listeners.BaseActivity2;

import java.util.List;

import app.video.FrameInfo;
import app.video.VideoFrame;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.school.box.R;

public class ContextEventListener implements ControllerListener {

    /**
     * Public and mutable, so assigning it later turns on the four working callbacks.
     * finishActivity expects it to be a BaseActivity2.
     */
    public Context context;

    public ContextEventListener() {

    }

    public ContextEventListener(Context context) {
        this.context = context;
    }

    /**
     * Empty overrides like this one do nothing; a subclass overrides those it must react to.
     */
    @Override
    public void onStateFlags(boolean offline, boolean signedIn) {
    }

    @Override
    public void onJoinedGroup(String targetUserId) {

        if (context == null) return;
        // A null target id is read as an invalid group token: a dialog tells the user, and its
        // only button just dismisses it. AlertDialog needs an Activity context to be displayed.
        if (targetUserId == null) {
            new AlertDialog.Builder(context).setMessage(R.string.invalid_group_token).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
        else {
            Log.d("JOINGROUPLOG", "onJoinedGroup: open group");
            Intent intent = new Intent(context, MyPrivateMessageActivity.class);
            // Android requires this flag when an activity is started from a context that is not an
            // Activity, such as the Application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The opened screen receives the joined group's id under the key EXTRA_TARGET_USER.
            intent.putExtra("EXTRA_TARGET_USER", targetUserId);
            context.startActivity(intent);
        }
    }

    @Override
    public void onSessionUpdated(int sessionId, String userId, String email, String level, boolean subChat, String publicKey, int status) {
    }

    @Override
    public void onAuthStateChanged(boolean authenticated, boolean signed, String levelText, String levelImage) {
    }

    @Override
    public void onUser(String userId) {
    }

    @Override
    public void onOtherUser(String otherUserId) {
    }

    @Override
    public void onTimeChanged(long deltaTs) {
        if (context == null) return;
        // Logging errors are swallowed so a failing AppLog call cannot break the callback; the log
        // tag is the context's class name.
        try {
            AppLog.log(context.getClass().getName(), "onUserSignedIn: deltaTs=" + deltaTs);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStatusChanged(String status) {
    }

    @Override
    public void onPairChanged(String userId, String otherUserId) {
    }

    @Override
    public void onPairUpdated(String userId, String otherUserId) {

    }

    @Override
    public void onKeyChanged(String key) {
    }

    @Override
    public void onOnlineChanged(boolean online) {
    }

    @Override
    public void onMessage(String text) {
    }

    @Override
    public void onMessageAdded(ChatMessage info) {
    }

    @Override
    public void onMessageUpdated(ChatMessage info) {
    }

    @Override
    public void onAckReceived(long seq, long reqId) {
    }

    @Override
    public void onMessageSent(long sourceId, long sequence) {
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncEnd() {
        if (context == null) return;
        // Uses the same guarded logging as onTimeChanged, with a fixed message and no payload.
        try {
            AppLog.log(context.getClass().getName(), "onConnectionFailed");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onNameChanged(String status) {
    }

    @Override
    public void onTopicChanged(String topic) {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public void onAccountChanged(PushMessage ai) {
    }

    @Override
    public void finishActivity() {
        if (context == null) return;
        // A context that is not a BaseActivity2 raises ClassCastException here, which is caught
        // and passed to AppLog.logException instead of propagating.
        try {
            ((BaseActivity2) context).finish();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onGroupInfoChanged(GroupInfo info) {
    }

    @Override
    public void onOtherViewerCount(int count) {
    }

    @Override
    public void onNamesChanged(List<String> names) {
    }

    @Override
    public void onChannelsChanged(List<ChannelItem> items) {
    }

    @Override
    public void onLoginStart() {
    }

    @Override
    public void onListChanged(List<ChannelItem> items) {
    }

    @Override
    public void onProgramsChanged(List<ChannelItem> items) {

    }

    @Override
    public void onItemsAdded(List<ChannelItem> items) {

    }

    /**
     * Notification events, like the chat and channel events above, are ignored by this class.
     */
    @Override
    public void onNotification(Notification notification) {

    }

    @Override
    public void onNotificationUpdated(Notification notification) {

    }

    @Override
    public void onStatusUpdated(long notificationId, Notification.NotificationStatus notificationStatus, boolean success) {

    }

    @Override
    public void onRequestError(String message, Notification.ChannelLeftReason reason) {

    }

    @Override
    public void onIdsChanged(List<Long> notificationIds) {

    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onModeChanged(boolean like, boolean gift, boolean claim, String email) {

    }

    @Override
    public void onFrameInfo(FrameInfo fi) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStateChanged() {

    }

    @Override
    public void onBlocked() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Video frame requests are dropped; nothing here reads the VideoFrame.
     */
    @Override
    public void onRequest(VideoFrame videoFrame) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onAppForeground() {

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onFlagsChanged(boolean visible, boolean enabled) {

    }

    @Override
    public void onMuteChanged(boolean muted) {

    }

    @Override
    public void onFlagChanged(boolean flag) {

    }

    @Override
    public void onInfoChanged(String title, String artist, String album, String imageUrl) {

    }

    @Override
    public void onLevelChanged(int level) {

    }

    @Override
    public void onDetailsChanged(String title, String artist, String album, String imageUrl) {

    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onRangeChanged(String label, int start, int end) {

    }

    @Override
    public void onEntryAdded(String title, int count, long index) {

    }

    @Override
    public void onEntryUpdated(String label, int count, int startFrom, int end) {

    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Upload progress is ignored here; neither the item nor the index is kept.
     */
    @Override
    public void onUploadState(MediaUploadItem item, int index) {

    }

    @Override
    public void onRefresh() {

    }

    /** A user's client version, in reply to the USER_VERSION request. */
    public void onUserVersion(String nick, String versionSuffix, String versionCode, String storeDownloadId) {

    }
}
