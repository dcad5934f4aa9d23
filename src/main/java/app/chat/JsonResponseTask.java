/*
 * Turns one JSON push into call-log rows, screens and notifications. run picks a handler from the
 * case-insensitive "type" field and ignores any other value. createInvite builds the CallInvite
 * that onCall and onActivity store, and both drop the push when it has no id (or sequence) or no
 * channel. All notifications go through createBuilder and post, which share CHANNEL_ID and create
 * that channel on first use. onCall posts its notification before it starts the ringing screen.
 */
package app.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.Locale;

import app.channel.model.CallInvite;
import app.database.ChatDatabase;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyUriActivity;
import tv.ip.school.box.R;

/**
 * Handles on the main thread a push the server sent as JSON (MyFcmListenerService posts it):
 * <ul>
 * <li>"call": the invitation is stored in the call log (my_invite) and rings in
 * MyIncomingCallActivity (EXTRA_INVITE_ID); its notification (keyed by the channel's hash, as the
 * incoming call screen cancels it) opens that screen again;</li>
 * <li>"cancel": the caller hung up; the ringing screen ends as a missed call (CALL_CANCEL with
 * EXTRA_CANCEL) and the caller's ringing notifications are removed;</li>
 * <li>"activity": a channel the user follows is live; it is stored as a live invite (mode 1) and
 * notified, opening the channel through MyUriActivity.</li>
 * </ul>
 * With notify false only the call log and the screens change, no notification is posted.
 */
public class JsonResponseTask implements Runnable {

    /** Call modes stored with an invite (my_invite "type"). */
    public static final int MODE_LIVE = 1;
    /**
     * Modes 2 and 3 mark the invites onCancel can end; onCancel never matches MODE_LIVE invites.
     */
    public static final int MODE_AUDIO_CALL = 2;
    public static final int MODE_VIDEO_CALL = 3;

    /**
     * The notification channel shared by calls and live invites; post creates it with high
     * importance when the system does not have it yet.
     */
    public static final String CHANNEL_ID = "invite_channel_notification_channel_v2";

    public final AppContext appContext;
    public final JSONObject json;
    /**
     * Only onCall and onActivity read this; onCancel removes notifications whatever its value.
     */
    public final boolean notify;

    public JsonResponseTask(AppContext appContext, JSONObject json, boolean notify) {
        this.appContext = appContext;
        this.json = json;
        this.notify = notify;
    }

    @Override
    public void run() {
        // A missing type becomes the empty string, which matches no branch, so the push is
        // dropped.
        String type = json.optString("type", "");
        if (type.equalsIgnoreCase("call")) {
            onCall();
        } else if (type.equalsIgnoreCase("cancel")) {
            onCancel();
        } else if (type.equalsIgnoreCase("activity")) {
            onActivity();
        }
    }

    /** The invite the push describes, with its status 0 (not handled yet). */
    public final CallInvite createInvite(int callMode) {
        CallInvite invite = new CallInvite();
        // The id falls back to "sequence"; when both are missing, callId stays null and both
        // callers return without storing anything.
        invite.callId = json.optString("id", json.optString("sequence", null));
        // Through optString below, a missing key or a JSON null gives null rather than the text
        // "null".
        invite.source = optString("source");
        invite.user = optString("source_name");
        invite.channel = optString("channel");
        invite.password = optString("password");
        invite.topic = optString("topic");
        invite.message = optString("text");
        invite.group = optString("group");
        // Any group value, even an empty string, makes this a group call.
        invite.isGroupCall = invite.group != null;
        // Without "ts", the invite is stamped with the server clock, not the device clock.
        invite.timestamp = json.optLong("ts", appContext.getServerTime());
        invite.callMode = callMode;
        invite.status = 0;
        return invite;
    }

    public final void onCall() {
        // A missing audio_only counts as a video call.
        int callMode = json.optBoolean("audio_only", false) ? MODE_AUDIO_CALL : MODE_VIDEO_CALL;
        CallInvite invite = createInvite(callMode);
        if (invite.callId == null || invite.channel == null) {
            return;
        }
        // The row is written before the screen starts, because the intent carries only
        // EXTRA_INVITE_ID and not the invite itself.
        ChatDatabase.instance.insertInvite(invite);
        appContext.webChatController.onReceiveCall(invite);

        Intent intent = new Intent(appContext.context, MyIncomingCallActivity.class);
        intent.putExtra("EXTRA_INVITE_ID", invite.callId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (notify) {
            String title = invite.user != null ? invite.user : invite.source;
            String text = appContext.context.getString(callMode == MODE_AUDIO_CALL ? R.string.audio_call_label : R.string.video_call_label);
            // The request code is the hash of the call id, so two calls get separate
            // PendingIntents and FLAG_UPDATE_CURRENT cannot overwrite one call's invite id with
            // another's.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext.context, invite.callId.hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = createBuilder(title, text, pendingIntent);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            // The full-screen intent lets the call take over the screen; ongoing stops a swipe
            // from dismissing it while it rings.
            builder.setFullScreenIntent(pendingIntent, true);
            builder.setOngoing(true);
            // Keyed by the channel's hash, so a second call on the same channel replaces the first
            // notification, and onCancel can remove it knowing only the invite.
            post(invite.channel.hashCode(), builder);
        }

        // The screen starts whether or not a notification was posted.
        appContext.context.startActivity(intent);
    }

    public final void onCancel() {
        String source = optString("source");
        // Several pending calls from one source can match. Each loses its notification, and the
        // last one found is the one reported as cancelled.
        CallInvite cancelled = null;
        if (source != null) {
            for (CallInvite invite : ChatDatabase.instance.getInvites()) {
                // The source is compared without case, and only unhandled (status 0) audio or
                // video calls match; live invites and handled calls are left alone.
                if (source.equalsIgnoreCase(invite.source) && invite.status == 0
                        && (invite.callMode == MODE_AUDIO_CALL || invite.callMode == MODE_VIDEO_CALL)) {
                    cancelled = invite;
                    NotificationManager manager = (NotificationManager) appContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null && invite.channel != null) {
                        manager.cancel(invite.channel.hashCode());
                    }
                }
            }
        }
        if (cancelled != null) {
            appContext.webChatController.notifyCallCancel(cancelled);
        }

        // The broadcast goes out even when nothing matched or the source was missing.
        Intent intent = new Intent("CALL_CANCEL");
        intent.putExtra("EXTRA_CANCEL", true);
        LocalBroadcastManager.getInstance(appContext.context).sendBroadcast(intent);
    }

    public final void onActivity() {
        CallInvite invite = createInvite(MODE_LIVE);
        if (invite.callId == null || invite.channel == null) {
            return;
        }
        // The live invite is stored even when notify is false; only the notification is skipped.
        ChatDatabase.instance.insertInvite(invite);
        if (!notify) {
            return;
        }
        Intent intent = new Intent(appContext.context, MyUriActivity.class);
        intent.setData(Uri.parse(String.format(Locale.ENGLISH, "myiptv://transmission/?channel=%s&pwd=%s",
                Uri.encode(invite.channel), invite.password == null ? "null" : Uri.encode(invite.password))));
        intent.putExtra("EXTRA_INVITE_ID", invite.callId);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext.context, invite.callId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // An empty topic falls back to the channel name, just as a missing one does.
        String title = invite.topic != null && !invite.topic.isEmpty() ? invite.topic : invite.channel;
        // The text prefers the push's message, then the sender's display name, then the raw
        // source.
        String text = invite.message != null ? invite.message : (invite.user != null ? invite.user : invite.source);
        // Keyed by the hash of the call id, so each live invite gets its own notification, unlike
        // calls, which share one per channel.
        post(invite.callId.hashCode(), createBuilder(title, text, pendingIntent));
    }

    public final String optString(String key) {
        // isNull is true both for a missing key and for JSON null, so either gives null; any other
        // value is returned in its string form.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * These settings are shared by every notification here: auto-cancel on tap, high priority for
     * Android versions without channels, public visibility on the lock screen, and a time taken
     * from the server clock.
     */
    public final NotificationCompat.Builder createBuilder(String title, String text, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext.context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_logo_white_36dp);
        builder.setColor(AppContext.resolveColor(appContext.context, R.color.mainColor));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setWhen(appContext.getServerTime());
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    public final void post(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) appContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification service, nothing is posted and no channel is created.
        if (manager == null) {
            return;
        }
        // From API 26 a notification on a channel that does not exist is not shown, so the channel
        // is created once, on the first post.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            String name = appContext.context.getString(R.string.invite_channel_notification_channel_name);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH));
        }
        manager.notify(id, builder.build());
    }
}
