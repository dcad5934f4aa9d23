package tv.ip.my.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.chat.AppContext;
import app.chat.JsonResponseTask;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.push.token.MasTokenCallback;
import app.push.token.SnsTokenCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MyUriActivity;
import tv.ip.school.box.R;

/**
 * Firebase messaging entry point: onDeletedMessages handles deleted messages, onMessageReceived
 * handles incoming messages, and onNewToken handles new tokens.
 */
public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Firebase calls this when pending messages were deleted on the server, so a full sync is
     * started in their place.
     */
    @Override
    public void onDeletedMessages() {
        AppLog.log("FIREBASELOG", "onDeletedMessages");
        AppContext.instance.startSync();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read; any notification payload in the message is not used here.
        final Map<String,String> push = remoteMessage.getData();

        AppLog.log("FIREBASELOG", "onMessageReceived: push: " + push);

        // service stays null when the key is absent, which sends the push to the non-SNS branch
        // below.
        String service = null;

        if (push.containsKey("service")) {
            service = push.get("service");
        }

        if (service != null && service.equalsIgnoreCase("sns")) {
            final AppContext appContext = AppContext.instance;

            // The id is read from google.message_id first and then from message_id; if both are
            // missing it stays null.
            String messageId = remoteMessage.toIntent().getExtras().getString("google.message_id");
            if (messageId == null) {
                messageId = remoteMessage.toIntent().getExtras().getString("message_id");
            }

            // The sent time may arrive as a Long or as a String. A string such as "12345" is
            // parsed to 12345L, while an unparseable string, any other type or a missing value all
            // give 0.
            final Object sentTimeValue = remoteMessage.toIntent().getExtras().get("google.sent_time");
            long sentTime;
            if (sentTimeValue instanceof Long) {
                sentTime = (Long) sentTimeValue;
            } else if (sentTimeValue instanceof String) {
                try {
                    sentTime = Long.parseLong((String) sentTimeValue);
                } catch (NumberFormatException e) {
                    Log.w("FirebaseMessaging", "Invalid sent time: " + String.valueOf(sentTimeValue));
                    sentTime = 0L;
                }
            } else {
                sentTime = 0L;
            }

            final String topic = push.get("topic");
            final String source = push.get("source");
            final String action = push.get("action");
            final String type = push.get("type");
            final String realm = push.get("realm");
            final String target = push.get("target");
            final String title = push.get("title");
            final String text = push.get("text");
            final String password = push.get("password");

            if (AppContext.debugEnabled) {
                Log.d("FIREBASELOG", "onReceiveSnsPush: source: " + source + ", id: " + messageId + ", topic: " + topic + ", action: " + action + ", title: " + title);
            }

            // A null action, or any action other than join or read, stores and shows nothing.
            if (action != null) {
                if (action.equalsIgnoreCase("join")) {
                    final SQLiteOpenHelper database = ChatDatabase.instance;
                    // Writes lock the shared ChatDatabase helper, so they do not interleave with
                    // other code that synchronizes on the same instance.
                    synchronized (database) {
                        SQLiteDatabase writableDatabase = database.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("id", messageId);
                        values.put("channel", target);
                        values.put("password", password);
                        values.put("message", text);
                        values.put("source", source);
                        // Join rows get type 6 and keep the target channel and password; read rows
                        // below get type 5 with both left null. In both, the push title goes into
                        // the topic column and the sent time into timestamp.
                        values.put("status", 0);
                        values.put("topic", title);
                        values.put("type", 6);
                        values.put("timestamp", sentTime);
                        values.put("group_id", (String) null);
                        values.put("is_group", false);
                        writableDatabase.insert("my_invite", null, values);
                    }

                    // For example, a target of "a b" is written into the URI as channel=a%20b.
                    final Intent intent = new Intent(appContext.context, MyUriActivity.class);
                    // Locale.ENGLISH keeps %d in ASCII digits. target and password are encoded
                    // before going into the URI.
                    intent.setData(Uri.parse(String.format(Locale.ENGLISH, "myiptv://sns_join/?channel=%s&pwd=%s&ts=%d&sns=1", Uri.encode(target), Uri.encode(password), sentTime)));
                    final Random random = new Random();
                    // A random request code keeps this PendingIntent apart from those of earlier
                    // notifications, so FLAG_UPDATE_CURRENT does not rewrite their intents.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(appContext.context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    final NotificationManager notificationManager = (NotificationManager) appContext.context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= 26) {
                        final String channelName = appContext.context.getString(R.string.invite_channel_notification_channel_name);
                        // The channel is created on every invite; creating an existing id again
                        // does not add a second channel.
                        final NotificationChannel inviteChannel = new NotificationChannel("invite_channel_notification_channel_v2", channelName, NotificationManager.IMPORTANCE_HIGH);
                        if (notificationManager != null) {
                            // replace the previous version of the channel
                            if (notificationManager.getNotificationChannel("invite_channel_notification_channel") != null) {
                                notificationManager.deleteNotificationChannel("invite_channel_notification_channel");
                            }
                            notificationManager.createNotificationChannel(inviteChannel);
                        }
                    }

                    // The big-text style shows the full text when the notification is expanded and
                    // also uses it as the summary.
                    final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.setBigContentTitle(title);
                    style.bigText(text);
                    style.setSummaryText(text);

                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext.context, "invite_channel_notification_channel_v2");
                    builder.setSmallIcon(R.drawable.ic_logo_white_36dp);
                    builder.setColor(AppContext.resolveColor(appContext.context, R.color.mainColor));
                    builder.setAutoCancel(true);
                    builder.setStyle(style);
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setWhen(sentTime);
                    builder.setShowWhen(true);
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    // DEFAULT_ALL brings the system sound, vibration and lights; the read branch
                    // below uses only sound and lights.
                    builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                    builder.setCategory("event");
                    builder.setContentIntent(pendingIntent);

                    // The id starts random and becomes target.hashCode(), so a second invite for
                    // the same channel replaces the first notification. A null target throws
                    // inside the try, and the random id stays.
                    int notificationId = random.nextInt();
                    try {
                        notificationId = target.hashCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (notificationManager != null) {
                        notificationManager.notify(notificationId, builder.build());
                    }
                } else if (action.equalsIgnoreCase("read")) {
                    final SQLiteOpenHelper database = ChatDatabase.instance;
                    synchronized (database) {
                        SQLiteDatabase writableDatabase = database.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put("id", messageId);
                        values.put("channel", (String) null);
                        values.put("password", (String) null);
                        values.put("message", text);
                        values.put("source", source);
                        values.put("status", 0);
                        values.put("topic", title);
                        values.put("type", 5);
                        values.put("timestamp", sentTime);
                        values.put("group_id", (String) null);
                        values.put("is_group", false);
                        writableDatabase.insert("my_invite", null, values);
                    }

                    final Intent intent = new Intent(appContext.context, MyUriActivity.class);
                    // The read URI carries only the sent time, with no channel or password.
                    intent.setData(Uri.parse(String.format(Locale.ENGLISH, "myiptv://sns_read/?ts=%d&sns=1", sentTime)));
                    final Random random = new Random();
                    final PendingIntent pendingIntent = PendingIntent.getActivity(appContext.context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    if (Build.VERSION.SDK_INT >= 26) {
                        final String channelName = appContext.context.getString(R.string.messages_notification_channel);
                        final NotificationChannel messagesChannel = new NotificationChannel("messages_notification_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
                        // This branch posts through appContext.notificationManager rather than a
                        // manager looked up here.
                        appContext.notificationManager.createNotificationChannel(messagesChannel);
                    }

                    final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.setBigContentTitle(title);
                    style.bigText(text);
                    style.setSummaryText(text);

                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext.context, "messages_notification_channel");
                    builder.setSmallIcon(R.drawable.ic_logo_white_36dp);
                    builder.setColor(AppContext.resolveColor(appContext.context, R.color.mainColor));
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    builder.setAutoCancel(true);
                    builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
                    builder.setStyle(style);
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    builder.setCategory("msg");
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    builder.setContentIntent(pendingIntent);

                    // The id is keyed by the message id, so a repeat delivery of the same message
                    // replaces its notification; a null id keeps the random value.
                    int notificationId = random.nextInt();
                    try {
                        notificationId = messageId.hashCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    appContext.notificationManager.notify(notificationId, builder.build());
                }
            }
        }
        else {
            try {
                // A JSONObject built from the data map holds every value as a string, so nested
                // objects arrive as JSON text. The inner object's sequence, id, type and ts are
                // lifted to the top level and the wrapper is removed. For example, a push field
                // holding {"type":"call","id":"7"} leaves type call and id 7 at the top level.
                JSONObject pushJson = new JSONObject(push);
                if (pushJson.has("push")) {
                    JSONObject pushEventJson = new JSONObject(pushJson.getString("push"));

                    if (pushEventJson.has("sequence")) {
                        pushJson.put("sequence", pushEventJson.getString("sequence"));
                    }

                    if (pushEventJson.has("id")) {
                        pushJson.put("id", pushEventJson.getString("id"));
                    }

                    if (pushEventJson.has("type")) {
                        pushJson.put("type", pushEventJson.getString("type"));
                    }

                    if (pushEventJson.has("ts")) {
                        // Unlike the other lifted fields, ts is read as a number, so a non-numeric
                        // ts throws and the push ends in a full sync.
                        pushJson.put("ts", pushEventJson.getLong("ts"));
                    }

                    pushJson.remove("push");

                    // The inner type is required here: if it is missing, getString throws, the
                    // catch prints the error, and the push ends in startSync.
                    if (pushEventJson.getString("type").equalsIgnoreCase("call") || pushEventJson.getString("type").equalsIgnoreCase("cancel") || pushEventJson.getString("type").equalsIgnoreCase("activity")) {
                        // For these event types, the string-valued contact, proposal and link
                        // fields are parsed into objects, and location and members into arrays, so
                        // JsonResponseTask receives real JSON structures.
                        if (pushJson.has("contact")) {
                            JSONObject contactJson = new JSONObject(pushJson.getString("contact"));
                            pushJson.remove("contact");
                            pushJson.put("contact", contactJson);
                        }

                        if (pushJson.has("proposal")) {
                            JSONObject proposalJson = new JSONObject(pushJson.getString("proposal"));
                            pushJson.remove("proposal");
                            pushJson.put("proposal", proposalJson);
                        }

                        if (pushJson.has("link")) {
                            JSONObject linkJson = new JSONObject(pushJson.getString("link"));
                            pushJson.remove("link");
                            pushJson.put("link", linkJson);
                        }

                        if (pushJson.has("location")) {
                            JSONArray locationJson = new JSONArray(pushJson.getString("location"));
                            pushJson.remove("location");
                            pushJson.put("location", locationJson);
                        }

                        if (pushJson.has("members")) {
                            JSONArray membersJson = new JSONArray(pushJson.getString("members"));
                            pushJson.remove("members");
                            pushJson.put("members", membersJson);
                        }

                        // handle the push on the main thread
                        final AppContext appContext = AppContext.instance;
                        // Firebase calls onMessageReceived off the main thread, so handling is
                        // posted to the main looper while the app context's lock is held. The
                        // return below skips the fallback sync.
                        synchronized (appContext) {
                            new Handler(appContext.context.getMainLooper()).post(new JsonResponseTask(appContext, pushJson, true));
                        }
                        return;
                    }

                    // WebChat commands carry the command object as a JSON string in "data"; they
                    // go to the WebChat controller on the main thread while WebChat is enabled.
                    if (pushEventJson.getString("type").equalsIgnoreCase("webchat") && pushJson.has("data")) {
                        // The data string is parsed even when WebChat is off; in that case the
                        // push is dropped and no sync starts.
                        pushJson.put("data", new JSONObject(pushJson.getString("data")));
                        final AppContext appContext = AppContext.instance;
                        if (appContext.settings.webchatEnabled) {
                            new Handler(appContext.context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    appContext.webChatController.onReceivePush(pushJson);
                                }
                            });
                        }
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached for pushes without a "push" field, for other event types, and after any JSON
            // error.
            AppContext.instance.startSync();
        }
    }

    @Override
    public void onNewToken(String token) {
        AppLog.log("FIREBASELOG", "onNewToken:" + token);

        AppLog.log("FIREBASELOG", "sendRegistrationToServer:" + token);

        // Without a login the token is only logged. Otherwise push state is reset first, and the
        // same token is passed to setDeviceToken and setSnsToken, each with its own callback.
        if(AppContext.instance.isLoggedIn()) {
            AppContext.instance.resetPushState();
            AppContext.instance.servicesController.setDeviceToken(token, new MasTokenCallback(this, token));
            AppContext.instance.servicesController.setSnsToken(token, new SnsTokenCallback(this, token));
            AppLog.log("FIREBASELOG", "setToken: " + token);
        }
    }
}
