/*
 * Bridges the local chat and a WebChat web client over HTTP. Local events such as sent messages,
 * deletions, status changes, calls and incoming chat notifications become ChatRequest commands.
 * Push commands from the server are decoded in onReceivePush and applied to the local database and
 * AppContext. The session is three values (webSocketKey, lastCode and webChatSocket.baseUrl), held
 * in memory and mirrored into ChatDatabase settings so hasSession can restore them. init must run
 * first, because it creates webChatSocket and the handler that the other methods use. Every
 * outgoing path ends in sendCommand, which serializes the request and posts it only while a
 * session exists.
 */
package app.chat.request;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.channel.model.CallInvite;
import app.channel.model.ChatMessage;
import app.channel.model.Conversation;
import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.Notification;
import okhttp3.RequestBody;
import shared.chat.util.media.ChatMediaUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for WebChat protocol.
 */
public class WebChatController {
    /**
     * Created in init on the calling thread's Looper; used only to delay pendingStatusNotify.
     */
    public Handler handler;
    /**
     * Flushes statusNotifySeqs as one NOTIFY_MSG_STATUS command; built in init because it captures
     * handler and the shared sets.
     */
    public Runnable pendingStatusNotify;
    /**
     * Local sequences of web-originated messages whose sending is deferred. Guarded by
     * synchronizing on the set itself. Entries leave through finishPendingMessage or
     * failPendingMessage, or are cleared by init and logout.
     */
    public final Set<Long> pendingSeqs = new ArraySet<>(0);
    /**
     * Sequences whose status changed since the last flush. Because it is a set, several changes to
     * one message within the delay collapse into a single entry. Guarded by its own monitor.
     */
    public final Set<Long> statusNotifySeqs = new ArraySet<>(0);
    /**
     * pushSeq values already handled, used to drop repeated push deliveries. It is emptied when no
     * push has been accepted for five minutes, and logout does not clear it.
     */
    public final Set<Long> receivedMessagesSeq = new HashSet<>();
    /**
     * Wall-clock time of the last accepted push with a non-zero pushSeq. The initial 0 makes the
     * first such push clear receivedMessagesSeq.
     */
    public long lastReceivedMillis = 0L;
    /**
     * An empty key means no in-memory session, and hasSession then tries the saved settings.
     */
    public String webSocketKey = "";
    public String lastCode = "";
    /**
     * Created in init. hasSession, logout and onReceivePush dereference it, so init must be called
     * before them.
     */
    public ChatContextBase webChatSocket;

    public WebChatController() {
        // Only logs; everything that needs a Context or a Looper is set up in init.
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "WebChatController -> constructor");
    }

    /**
     * Uploads the media file of a message for a WebChat request.
     */
    public static void uploadMedia(WebChatController controller, ChatMessage message, ChatRequest request) {
        // UploadCallback receives the controller, message and request, so the upload result is
        // handled there with access to all three.
        UploadCallback callback = new UploadCallback(controller, message, request);
        // mediaUri is used directly as a filesystem path, so it has to be a local file path for
        // the File to point at the media.
        File file = new File(message.mediaUri);
        // The upload runs through the shared ServicesController and this method returns at once;
        // completion arrives only through callback.
        AppContext.instance.servicesController.uploadFile(file, message.mimeType, message.mediaDuration, message.mediaRecorded, false, false, callback, null);
    }

    /**
     * Checks if WebChat session is active, restoring the saved session if needed.
     */
    public boolean hasSession() {
        // Fast path: all three session values are already in memory. An empty key or code, or a
        // null base URL, falls through to the saved copy.
        if (!webSocketKey.isEmpty() && !lastCode.isEmpty() && webChatSocket.baseUrl != null) {
            return true;
        }

        // These three keys are written by onReceivePush and deleted by logout.
        String tempSocketKey = ChatDatabase.instance.getStringSetting("webchat_saved_websocket_key");
        String tempLastCode = ChatDatabase.instance.getStringSetting("webchat_saved_lastcode_key");
        String tempServer = ChatDatabase.instance.getStringSetting("webchat_saved_webserver_key");

        // All three saved values must be present; if any is missing, memory stays untouched and no
        // session is reported.
        if (tempSocketKey != null && tempLastCode != null && tempServer != null) {
            webSocketKey = tempSocketKey;
            lastCode = tempLastCode;
            // Restoring writes the fields, so hasSession is not a pure check: any caller,
            // sendCommand included, can bring back a session that existed only in settings.
            webChatSocket.baseUrl = tempServer;
            return true;
        }

        return false;
    }

    /**
     * Initializes settings.
     */
    public void init(Context context) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "WebChatController -> init");
        // A fresh ChatContextBase replaces any earlier one. Its base URL is nulled, so hasSession
        // only reports a session once the server is supplied again from settings or a push.
        webChatSocket = new ChatContextBase(context);
        webChatSocket.baseUrl = null;
        // Key and code are not reset here. With baseUrl null, the fast path in hasSession still
        // fails until a server is restored.
        pendingSeqs.clear();
        statusNotifySeqs.clear();
        receivedMessagesSeq.clear();
        lastReceivedMillis = 0L;

        // A Handler built without arguments binds to the calling thread's Looper, so init must be
        // called on a thread that has one; the flush later runs on that thread.
        handler = new Handler();
        pendingStatusNotify = new Runnable() {
            @Override
            public void run() {
                // onStatusChange posts one copy per change, and this drops the queued ones.
                // Example: changes at 0 s, 1 s and 2 s queue runs at 5 s, 6 s and 7 s; the run at
                // 5 s sends all three sequences and cancels the other two.
                handler.removeCallbacks(pendingStatusNotify);
                // Held across build and clear, so onStatusChange cannot add a sequence between the
                // copy into the request and the clear.
                synchronized (statusNotifySeqs) {
                    if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "sendPendingStatusNotify");
                    // Without a session the set is kept, so queued sequences go out at the first
                    // flush after a session exists.
                    if(hasSession() && statusNotifySeqs.size() > 0) {
                        // pushSeq 0 makes sendCommand leave pushSeq out of the body.
                        ChatRequest request = new ChatRequest(CommandType.NOTIFY_MSG_STATUS, webSocketKey, lastCode, 0, "");
                        for (long seq : statusNotifySeqs) {
                            // Sequences no longer in the database are skipped. The request can
                            // then have no items, and sendCommand still posts it without a data
                            // field.
                            ChatMessage message = ChatDatabase.instance.getPrivateMessageBySeq(seq);

                            if (message != null) {
                                request.pendingFiles.add(message);
                            }
                        }

                        // Cleared before sending, so statuses in a failed post are not queued
                        // again.
                        statusNotifySeqs.clear();

                        sendCommand(request);
                    }
                }
            }
        };
    }

    /**
     * Ends the WebChat session. It optionally tells the server, then wipes the key, code, base
     * URL, pending sets and saved settings, so hasSession returns false until a push supplies new
     * values.
     */
    public void logout(boolean sendNotification) {
        Log.d("WEBCHATLOG", "LOGOUT");
        if (sendNotification) {
            // Must come before the fields are cleared, because sendCommand requires hasSession to
            // be true and reads the key and code copied into this request.
            sendCommand(new ChatRequest(CommandType.LOGOUT, webSocketKey, lastCode, 0, ""));
        }
        webSocketKey = "";
        lastCode = "";
        webChatSocket.baseUrl = null;
        pendingSeqs.clear();
        statusNotifySeqs.clear();
        // Deleting the saved keys is what stops hasSession from restoring the session on its next
        // call.
        ChatDatabase.instance.deleteSetting("webchat_saved_websocket_key");
        ChatDatabase.instance.deleteSetting("webchat_saved_lastcode_key");
        ChatDatabase.instance.deleteSetting("webchat_saved_webserver_key");
    }

    /**
     * Notification for sendMessage call.
     */
    public void sendMessage(ChatMessage message) {
        // Messages created from web-client commands are not echoed back, because onReceivePush
        // already returned them in its reply.
        if(message.fromWebChat) return;
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "sendMessage: " + message.sequence);
        if (hasSession()) {
            // The message itself becomes the single item of the data array, and its recipient
            // becomes the request target.
            ChatRequest request = new ChatRequest(CommandType.SEND_MSG, webSocketKey, lastCode, 0, message.targetUser);
            request.pendingFiles.add(message);
            sendCommand(request);
        }
    }

    /**
     * Notification for deletePrivateMessages call.
     */
    public void deletePrivateMessages(String targetUser, List<ChatMessage> toRemove, boolean all) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onDeletePrivateMessages");
        if (hasSession()) {
            ChatRequest request = new ChatRequest(CommandType.DELETE, webSocketKey, lastCode, 0, targetUser);

            // With all set, sendCommand writes "all": true instead of an id list.
            if (all) {
                request.all = true;
            } else {
                ArrayList<Long> list = new ArrayList<>();
                for(ChatMessage message : toRemove) {
                    // Local sequences are shifted by getSequenceOffset into the ids the web client
                    // uses, and onReceivePush subtracts the same offset. Example: sequence 42 with
                    // offset 1000 is sent as 1042.
                    list.add(message.sequence + AppContext.instance.getSequenceOffset());
                }

                request.ids = list;
            }

            // sendCommand leaves out the delete data when targetUser is null or empty and sends
            // only the action.
            sendCommand(request);
        }
    }

    /**
     * Finalizes media upload.
     */
    public void finishPendingMessage(ChatMessage message) {
        // Only a sequence still in pendingSeqs is sent and announced. A repeated call, or a call
        // after failPendingMessage or logout, does nothing.
        synchronized (pendingSeqs) {
            if(pendingSeqs.contains(message.sequence)) {
                // Sending and notifying happen under the lock, and removal happens afterwards, so
                // a concurrent caller waiting on the lock finds the sequence already gone.
                AppContext.instance.sendMessage(message, false);
                AppContext.instance.postNotification(message.toNotification());
                pendingSeqs.remove(message.sequence);
            }
        }
    }

    /**
     * The media of a pending message could not be fetched: it leaves the pending set (the
     * listeners were told it failed; it stays as saved and is not confirmed).
     */
    public void failPendingMessage(ChatMessage message) {
        synchronized (pendingSeqs) {
            // Removal without sending means a later finishPendingMessage for this message is
            // ignored.
            pendingSeqs.remove(message.sequence);
        }
    }

    /**
     * Notification for all WebSocket notifications received.
     *
     * @param notification chat notification received.
     */
    public void onNotification(Notification notification) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onNotification: seq: " + notification.sequence + " - type: " + notification.type.toString());
        if (hasSession()) {
            // Only chat notifications are forwarded. The guards below also skip notifications that
            // already carry a message object, ones from this user, and deleted ones.
            if (notification.type != Notification.NotificationType.NOTIFICATION_CHAT) {
                return;
            }

            if (notification.message != null) {
                return;
            }

            // Own messages are skipped here; local outgoing messages reach the web client through
            // sendMessage.
            if (notification.fromSelf) {
                return;
            }

            if (notification.deleted) {
                return;
            }

            // This ChatMessage is built only to be serialized into the request; it is not saved.
            ChatMessage pendingMessage = new ChatMessage(notification);
            String target = notification.targetUser;

            // A null target keeps whatever targetUser the ChatMessage constructor set.
            if (target != null) {
                pendingMessage.targetUser = target;
            }

            ChatRequest request = new ChatRequest(CommandType.SEND_MSG, webSocketKey, lastCode, 0, pendingMessage.targetUser);
            request.pendingFiles.add(pendingMessage);
            sendCommand(request);
        }
    }

    /**
     * Queues a status notification for a private message; pending ones are sent after a delay.
     *
     * @param sequence chat message sequence number.
     */
    public void onStatusChange(long sequence, Notification.NotificationStatus status, boolean fromGroup) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onPrivateMessageStatusChange: seq: " + sequence + " - status: " + status + " - range: " + fromGroup);

        // Locks the same monitor as the flush, so a sequence added now is either in the next
        // request or still queued afterwards.
        synchronized (statusNotifySeqs) {
            statusNotifySeqs.add(sequence);
        }

        // Posted even without a session, because the flush checks hasSession itself. status and
        // fromGroup are only logged.
        handler.postDelayed(pendingStatusNotify, 5000L);
    }

    /**
     * Tells the web client about an incoming call. kind is written on the caller's invite object
     * before it is serialized, so the caller sees the change.
     */
    public void onReceiveCall(CallInvite invite) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onReceiveCall");
        if (hasSession()) {
            ChatRequest request = new ChatRequest(CommandType.NOTIFICATION, webSocketKey, lastCode, 0, "");
            invite.kind = "call";
            request.pendingFiles.add(invite);
            sendCommand(request);
        }
    }

    /**
     * Same flow as onReceiveCall, with kind "call-answer".
     */
    public void notifyCallAnswer(CallInvite invite) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onAnswerCall");
        if (hasSession()) {
            ChatRequest request = new ChatRequest(CommandType.NOTIFICATION, webSocketKey, lastCode, 0, "");
            invite.kind = "call-answer";
            request.pendingFiles.add(invite);
            sendCommand(request);
        }
    }

    /**
     * Same flow again, with kind "cancel".
     */
    public void notifyCallCancel(CallInvite invite) {
        if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onAnswerCall");
        if (hasSession()) {
            ChatRequest request = new ChatRequest(CommandType.NOTIFICATION, webSocketKey, lastCode, 0, "");
            invite.kind = "cancel";
            request.pendingFiles.add(invite);
            sendCommand(request);
        }
    }

    /**
     * Processes push commands received from the WebChat server.
     */
    public void onReceivePush(JSONObject notification) {
        // A push without a data object is ignored completely, with no acknowledgement.
        JSONObject jsonObject = notification.optJSONObject("data");
        if (jsonObject != null) {
            // The request's command, session values, pushSeq and arguments are all read from the
            // data object.
            ChatRequest request = new ChatRequest(jsonObject);

            // Every push carries the current session, and any changed value replaces the in-memory
            // one and is saved; this is how a session starts. The case-insensitive comparison
            // means a value differing only in case is not updated.
            if(!lastCode.equalsIgnoreCase(request.code)) {
                lastCode = request.code;
                ChatDatabase.instance.setStringSetting("webchat_saved_lastcode_key", lastCode);
            }

            if(!webSocketKey.equalsIgnoreCase(request.webSocket)) {
                webSocketKey = request.webSocket;
                ChatDatabase.instance.setStringSetting("webchat_saved_websocket_key", webSocketKey);
            }

            // baseUrl is checked for null first, because init and logout leave it null.
            if(webChatSocket.baseUrl == null || !webChatSocket.baseUrl.equalsIgnoreCase(request.webserver)) {
                webChatSocket.baseUrl = request.webserver;
                ChatDatabase.instance.setStringSetting("webchat_saved_webserver_key", webChatSocket.baseUrl);
            }

            // A pushSeq of 0 skips duplicate detection, so such pushes are always processed.
            if (request.pushSeq != 0) {
                long currentTimestamp = System.currentTimeMillis();

                // Example: the last accepted push was at 1000000 ms and this one arrives at
                // 1300001 ms, more than 300000 ms later. The history is cleared, so even a
                // repeated pushSeq is accepted.
                if (currentTimestamp > lastReceivedMillis + TimeUnit.MINUTES.toMillis(5)) {
                    Log.d("WEBCHATLOG", "onReceivePush: clear receivedMessagesSeq");
                    receivedMessagesSeq.clear();
                }

                if (!receivedMessagesSeq.isEmpty()) {
                    // A repeated pushSeq returns before any acknowledgement is sent or any command
                    // runs.
                    if (receivedMessagesSeq.contains(request.pushSeq)) {
                        if(AppContext.debugEnabled) {
                            Log.d("WEBCHATLOG", "onReceivePush: already received" + request.pushSeq + " [IGNORED]");
                            Log.d("WEBCHATLOG", "onReceivePush: receivedMessagesSeq size: " + receivedMessagesSeq.size());

                            for (Long seq : receivedMessagesSeq) {
                                AppLog.log("WEBCHATLOG", "onReceivePush: receivedMessagesSeq: " + seq);
                            }
                        }

                        return;
                    }
                }

                // Recorded before the command runs, so a command that throws partway is still
                // treated as received.
                receivedMessagesSeq.add(request.pushSeq);
                lastReceivedMillis = System.currentTimeMillis();
            }

            if (request.action != null) {
                AppLog.log("WEBCHATLOG", "onReceivePush: " + request.action.command);
                // Dispatch uses the ordinal of CommandType, so reordering that enum changes which
                // branch handles a command.
                switch (request.action.ordinal()) {
                    case 0: {
                        // chat list
                        List<Conversation> chats = ChatDatabase.instance.getChatList();

                        // The conversations are copied into a fresh list and returned as the data
                        // of the same request, which keeps its action, code and pushSeq for the
                        // reply.
                        final List<Conversation> finalList = new ArrayList<Conversation>();

                        finalList.addAll(chats);

                        // Drops any items the parser put there, so the reply contains only local
                        // data.
                        request.pendingFiles.clear();
                        request.pendingFiles.addAll(finalList);

                        sendCommand(request);
                        break;
                    }
                    case 1: {
                        // messages of a conversation
                        long lastId = request.lastId;
                        List<ChatMessage> initialList;

                        // A positive lastId pages backwards from that id for the target. Otherwise
                        // getPrivateMessages supplies the page with limit and offset 0.
                        if (lastId > 0) {
                            // Example: lastId 1042 with offset 1000 gives local sequence 42, so
                            // only rows with seq below 42 are read.
                            long sequence = lastId - AppContext.instance.getSequenceOffset();
                            SQLiteOpenHelper database = ChatDatabase.instance;
                            String target = request.target;
                            int limit = request.limit;
                            // Locks the ChatDatabase instance, so this raw query does not
                            // interleave with other code that synchronizes on it.
                            synchronized (database) {
                                if (target != null && !target.isEmpty()) {
                                    // The inner query takes the newest limit rows below the
                                    // sequence in descending order; the outer query re-sorts them
                                    // ascending. Example: seq < 42 with limit 3 picks 41, 40, 39
                                    // and returns 39, 40, 41. Only the target is a bound argument;
                                    // the numbers are formatted with Locale.ENGLISH so they stay
                                    // ASCII digits.
                                    String query = String.format(Locale.ENGLISH, "SELECT R1.* FROM(SELECT * FROM %s WHERE %s = ? AND %s < %d ORDER BY %s DESC LIMIT %d ) AS R1 ORDER BY %s ASC",
                                            "my_private_message", "target_user", "seq", sequence, "seq", limit, "seq");
                                    SQLiteDatabase readableDatabase = database.getReadableDatabase();
                                    List<ChatMessage> messages = new ArrayList<>();
                                    initialList = messages;
                                    Cursor cursor = null;
                                    try {
                                        // A failure while reading is logged, and the rows
                                        // collected so far are still returned.
                                        cursor = readableDatabase.rawQuery(query, new String[]{target});
                                        if (cursor.moveToFirst()) {
                                            do {
                                                messages.add(ChatMessage.fromCursor(cursor));
                                            } while (cursor.moveToNext());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                } else {
                                    // With a lastId but no target, the reply carries an empty
                                    // page.
                                    initialList = new ArrayList<>();
                                }
                            }
                        } else {
                            initialList = ChatDatabase.instance.getPrivateMessages(request.target, request.limit, 0);
                        }

                        final List<ChatMessage> finalList = new ArrayList<ChatMessage>();
                        finalList.addAll(initialList);

                        request.pendingFiles.clear();
                        request.pendingFiles.addAll(finalList);

                        sendCommand(request);
                        break;
                    }
                    case 2: {
                        // media renewal
                        sendPushAck(request);
                        // The push is acknowledged before any work is done. A sequence of 0 or
                        // less ends the branch after the acknowledgement.
                        if (request.sequence > 0) {
                            try {
                                // Converts the web id to a local sequence. If no message exists,
                                // reading fileId throws, and the catch below logs it.
                                long sequence = request.sequence - AppContext.instance.getSequenceOffset();
                                ChatMessage message = ChatDatabase.instance.getPrivateMessageBySeq(sequence);
                                // RenewMediaCallback receives the controller, message and request,
                                // so the metadata response is handled there.
                                RenewMediaCallback callback = new RenewMediaCallback(this, message, request);
                                ServicesController services = AppContext.instance.servicesController;
                                String fileId = message.fileId;
                                String deviceId = services.deviceId;
                                // Device credentials are required. Without them the services
                                // callback's onCancelled runs and no request is made.
                                if (deviceId != null && services.password != null) {
                                    // The path is built from deviceId and the message's fileId,
                                    // and the response is tagged NOTIFICATION_GET_FILE_META.
                                    services.sendRequestWithSequence(String.format("/device/%s/file/%s/meta", deviceId, fileId),
                                            Notification.NotificationType.NOTIFICATION_GET_FILE_META, callback);
                                } else {
                                    services.callback.onCancelled();
                                }
                            } catch (Exception ex) {
                                if(AppContext.debugEnabled) Log.e("WEBCHATLOG", "sendRenewMediaResponse: ", ex);
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 3: {
                        // new message from the web client
                        ChatMessage pendingMessage = new ChatMessage();
                        // Builds a new outgoing local message from the fields the web client sent.
                        pendingMessage.timestamp = AppContext.instance.getServerTime();
                        pendingMessage.direction = 1;
                        pendingMessage.message = request.text;
                        pendingMessage.targetUser = request.target;
                        pendingMessage.fromNotification = false;
                        pendingMessage.isGroup = request.group;

                        Notification.NotificationMediaType mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_NONE;
                        // Maps the ordinal of the request type to a media type. Unlisted ordinals
                        // such as 0, 6, 10 and 12 keep NOTIFICATION_MEDIA_NONE.
                        switch (request.type.ordinal()) {
                            case 1:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_AUDIO;
                                break;
                            case 2:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_CONTACT;
                                break;
                            case 3:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_IMAGE;
                                break;
                            case 4:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_LOCATION;
                                break;
                            case 5:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_DOCUMENT;
                                break;
                            case 7:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_VIDEO;
                                break;
                            case 8:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_PARKED_MESSAGE;
                                break;
                            case 9:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_PROPOSAL;
                                break;
                            case 11:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_LINK;
                                break;
                            case 13:
                                mediaType = Notification.NotificationMediaType.NOTIFICATION_MEDIA_INPUT;
                                break;
                            default:
                                break;
                        }
                        // Stored as an ordinal, so the checks below compare against raw ordinal
                        // values.
                        pendingMessage.mediaType = mediaType.ordinal();
                        pendingMessage.status = 2;
                        // fileUrl must not be null. An empty value means no media; otherwise the
                        // URL serves as both online URL and media URI.
                        if (!request.fileUrl.isEmpty()) {
                            pendingMessage.setMediaOnlineUrl(request.fileUrl, false);
                            pendingMessage.setMediaUri(request.fileUrl, false);
                        }
                        pendingMessage.sender = AppContext.instance.getNickname();
                        pendingMessage.direction = 1;
                        pendingMessage.fromWebChat = true;
                        // webPushSeq and webCode tie the saved message to the push it came from.
                        pendingMessage.webPushSeq = request.pushSeq;
                        pendingMessage.webCode = request.code;
                        pendingMessage.fileId = request.fileId;

                        // The text keeps a fixed prefix that substring(8) removes, so it must be
                        // at least 8 characters long.
                        if (pendingMessage.mediaType == 6) {
                            // contact card
                            String contact = pendingMessage.message.substring(8);

                            if (!contact.isEmpty()) {
                                // The contact is lowercased and trimmed before the lookup. If
                                // getUserName returns null, the contact string itself becomes the
                                // media URI.
                                contact = contact.toLowerCase().trim();

                                String contactPhoto = ChatDatabase.instance.getUserName(contact);
                                pendingMessage.setThumbUri(contact, false);
                                pendingMessage.setMediaUri(contactPhoto != null ? contactPhoto : contact, false);
                            }
                        } else if (pendingMessage.mediaType == 8) {
                            // link preview
                            try {
                                // Everything after the first 5 characters must be a JSON object.
                                // On a parse failure the exception is logged and the message keeps
                                // its raw text.
                                JSONObject info = new JSONObject(pendingMessage.message.substring(5));

                                if (info.has("image")) {
                                    pendingMessage.setThumbUri(info.getString("image"), false);
                                }

                                if (info.has("description")) {
                                    pendingMessage.optionalText2 = info.getString("description");
                                }

                                // Missing text falls back to href, and missing title or name falls
                                // back to href's host. href is therefore required; without it a
                                // JSONException stops the parsing, and fields set earlier remain.
                                if (info.has("text")) {
                                    pendingMessage.message = info.getString("text");
                                } else {
                                    pendingMessage.message = info.getString("href");
                                }

                                if (info.has("title")) {
                                    pendingMessage.optionalText1 = info.getString("title");
                                } else {
                                    pendingMessage.optionalText1 = Uri.parse(info.getString("href")).getHost();
                                }

                                if (info.has("name")) {
                                    pendingMessage.optionalText3 = info.getString("name");
                                } else {
                                    pendingMessage.optionalText3 = Uri.parse(info.getString("href")).getHost();
                                }

                                pendingMessage.optionalText4 = info.getString("href");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (pendingMessage.mediaType == 3) {
                            pendingMessage.mediaDuration = request.duration;
                        }

                        // Saved before validation; the sequence used in pendingSeqs below is read
                        // after this call.
                        pendingMessage.saveToDatabase();

                        // Valid messages go through insertMessage and are either sent at once when
                        // a fileId is known or wait in pendingSeqs. Invalid ones are sent and
                        // notified immediately.
                        if (pendingMessage.isValid()) {
                            try {
                                // Rewrites the text through setMessage with true; a JSONException
                                // is logged and processing continues.
                                pendingMessage.setMessage(pendingMessage.getText(), true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            AppContext.instance.insertMessage(pendingMessage);

                            if (pendingMessage.fileId != null && !pendingMessage.fileId.isEmpty()) {
                                AppContext.instance.sendMessage(pendingMessage, true);
                                AppContext.instance.postNotification(pendingMessage.toNotification());
                            } else {
                                synchronized (pendingSeqs) {
                                    // Sending is deferred until finishPendingMessage or
                                    // failPendingMessage is called for this sequence.
                                    pendingSeqs.add(pendingMessage.sequence);
                                }
                            }
                        } else {
                            AppContext.instance.sendMessage(pendingMessage, false);
                            AppContext.instance.postNotification(pendingMessage.toNotification());
                        }

                        // The reply returns the saved message with sourceId set to the web
                        // request's sequence.
                        pendingMessage.sourceId = request.sequence;
                        request.pendingFiles.add(pendingMessage);

                        // Reusing the incoming request sends its action, code and pushSeq back
                        // with the message.
                        sendCommand(request);
                        break;
                    }
                    case 6: {
                        // delete messages
                        sendPushAck(request);

                        // With all set, only ChatMediaUtils.clearMedia runs for the target, and no
                        // per-message lookup is done.
                        if (request.all) {
                            ChatMediaUtils.clearMedia(AppContext.instance.context, request.target);
                        } else {
                            ArrayList<ChatMessage> list = new ArrayList<>();
                            for(long id : request.ids) {
                                // ids are web ids, so the offset is subtracted. Ids with no local
                                // message are skipped.
                                ChatMessage message = ChatDatabase.instance.getPrivateMessageBySeq(id - AppContext.instance.getSequenceOffset());
                                if(message != null) {
                                    list.add(message);
                                }
                            }

                            for(ChatMessage toRemove : list) {
                                if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "DELETE: " + toRemove.sequence);

                                // Media files are deleted only for outgoing messages or those with
                                // extraFlagU, and only for the listed media ordinals. Other
                                // messages lose only their database row.
                                if (toRemove.isOutgoing() || toRemove.extraFlagU) {
                                    switch (Notification.NotificationMediaType.fromCode(toRemove.mediaType).ordinal()) {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 5:
                                        case 13:
                                            if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "DELETE: " + toRemove.sequence + " safeDeleteMediaFile: " + toRemove.mediaUri);
                                            ChatMediaUtils.deleteMediaFile(AppContext.instance.context, toRemove.mediaUri);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "DELETE: removePrivateMessage" + toRemove.sequence);
                                ChatDatabase.instance.deletePrivateMessage(toRemove.sequence);
                            }
                        }
                        break;
                    }
                    case 7: {
                        // forward messages to other targets
                        List<ChatMessage> messages = new ArrayList<>();
                        // Messages missing locally are skipped. Each remaining message is sent
                        // once per target: 2 ids and 3 targets give 6 copies and 6 SEND_MSG
                        // commands.
                        for (long sequence:request.ids) {
                            ChatMessage message = ChatDatabase.instance.getPrivateMessageBySeq(sequence - AppContext.instance.getSequenceOffset());
                            if (message != null) {
                                messages.add(message);
                            }
                        }

                        for (String targetUser:request.targets) {
                            // A target counts as a group when getGroup finds it.
                            boolean isGroup = ChatDatabase.instance.getGroup(targetUser) != null;

                            for(ChatMessage message : messages) {
                                if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "FORWARD: " + message.sequence + " - " + targetUser);
                                // Each copy gets its own request carrying the push's session
                                // values and pushSeq.
                                ChatRequest messageRequest = new ChatRequest(CommandType.SEND_MSG, request.webSocket, request.code, request.pushSeq, targetUser);
                                messageRequest.group = isGroup;

                                // A copy, so the original row is untouched; the fields set below
                                // turn it into an outgoing web-originated message to the new
                                // target.
                                ChatMessage newMessage = ChatMessage.copy(message);
                                newMessage.isGroup = isGroup;
                                newMessage.targetUser = targetUser;
                                newMessage.status = 2;
                                newMessage.sender = AppContext.instance.getNickname();
                                newMessage.direction = 1;
                                newMessage.fromWebChat = true;
                                newMessage.webPushSeq = request.pushSeq;
                                newMessage.webCode = request.code;
                                newMessage.extraFlagU = message.extraFlagU;
                                newMessage.saveToDatabase();

                                // Invalid copies, or ones with extraFlagU, are sent immediately.
                                // Others are marked pending before insertMessage and wait for
                                // finishPendingMessage.
                                if (!newMessage.isValid() || newMessage.extraFlagU) {
                                    AppContext.instance.sendMessage(newMessage, false);
                                    AppContext.instance.postNotification(newMessage.toNotification());
                                } else {
                                    try {
                                        newMessage.setMessage(newMessage.getText(), true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    synchronized (pendingSeqs) {
                                        pendingSeqs.add(newMessage.sequence);
                                    }

                                    AppContext.instance.insertMessage(newMessage);
                                }

                                // Unlike the new-message branch, sourceId here is the copy's own
                                // local sequence.
                                newMessage.sourceId = newMessage.sequence;
                                messageRequest.pendingFiles.add(newMessage);

                                sendCommand(messageRequest);
                            }
                        }
                        break;
                    }
                    // false, so no LOGOUT command is sent back to the server.
                    case 10:
                        logout(false);
                        break;
                    case 11:
                        // Without a target nothing is removed and nothing is sent.
                        if (request.target != null) {
                            AppContext.instance.removeTarget(request.target);
                        }
                        break;
                    // Broadcasts CALL_CANCEL with EXTRA_CANCEL false, then records the state in
                    // AppContext. The next branch passes true and records the state before
                    // broadcasting.
                    case 13: {
                        AppContext settings = AppContext.instance;
                        Intent intent  = new Intent("CALL_CANCEL");
                        intent.putExtra("EXTRA_CANCEL", false);
                        LocalBroadcastManager.getInstance(AppContext.instance.context).sendBroadcast(intent);
                        settings.setCallCancelled(false, true);
                        break;
                    }
                    case 14: {
                        AppContext settings = AppContext.instance;
                        Intent intent  = new Intent("CALL_CANCEL");
                        intent.putExtra("EXTRA_CANCEL", true);
                        settings.setCallCancelled(true, true);
                        LocalBroadcastManager.getInstance(AppContext.instance.context).sendBroadcast(intent);
                        break;
                    }
                    default:
                        // Unhandled commands, and pushes without an action, only get an
                        // acknowledgement. The branches that reply with data send no separate
                        // acknowledgement, and the logout, target-removal and call branches send
                        // nothing back.
                        sendPushAck(request);
                        break;
                }
            } else {
                sendPushAck(request);
            }
        }
    }

    /**
     * Sends push acknowledge.
     *
     * @param request chat request to answer.
     */
    public final void sendPushAck(ChatRequest request) {
        // The acknowledgement carries only the push's session values and pushSeq, with no data.
        ChatRequest ackRequest = new ChatRequest(CommandType.PUSH_ACK);
        ackRequest.code = request.code;
        ackRequest.webserver = request.webserver;
        ackRequest.webSocket = request.webSocket;
        ackRequest.pushSeq = request.pushSeq;
        sendCommand(ackRequest);
    }

    /**
     * Sends command to WebChat Server.
     *
     * @param command the command.
     */
    public final void sendCommand(final ChatRequest command) {
        // Nothing is sent without a session, and hasSession may first restore one from settings.
        if (hasSession()) {
            ApiClient service = webChatSocket;
            JSONObject body = new JSONObject();
            try {
                // action.command is the name written to the wire.
                body.put("action", command.action.command);
                body.put("webserver", command.webserver);
                body.put("code", command.code);
                body.put("webSocket", command.webSocket);
                // pushSeq is written only when positive, so locally started commands built with 0
                // carry none.
                if (command.pushSeq > 0L) {
                    body.put("pushSeq", command.pushSeq);
                }

                // DELETE builds a one-element data array from the target and either all or ids;
                // pendingFiles is not used.
                if (command.action == CommandType.DELETE) {
                    if (command.target != null && !command.target.isEmpty()) {
                        JSONObject deleteInfo = new JSONObject();
                        deleteInfo.put("target", command.target);
                        if (command.all) {
                            deleteInfo.put("all", command.all);
                        } else {
                            deleteInfo.put("ids", new JSONArray(command.ids));
                        }
                        JSONArray data = new JSONArray();
                        data.put(deleteInfo);
                        body.put("data", data);
                    }
                } else if (command.pendingFiles.isEmpty()) {
                    // LOAD_MSGS always gets a data array, even an empty one. Other commands with
                    // no items omit data.
                    if (CommandType.LOAD_MSGS == command.action) {
                        body.put("data", new JSONArray());
                    }
                } else {
                    JSONArray data = new JSONArray();
                    for (JsonSource item : command.pendingFiles) {
                        try {
                            // An item that fails to serialize is logged and left out, and the rest
                            // are still sent.
                            data.put(item.toJson());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    body.put("data", data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both outcomes are only logged; failures are not retried or reported to callers.
            JsonResponseCallback callback = new JsonResponseCallback() {
                @Override
                public void onRequestError(RequestException error, Object context, Notification.NotificationType notification) {
                    if(AppContext.debugEnabled) Log.e("WEBCHATLOG", "onError: sendCommand: " + command.action.command);
                }

                @Override
                public void onResponseSuccess(Object mediaFile, Notification.NotificationType notification) throws JSONException {
                    if(AppContext.debugEnabled) Log.d("WEBCHATLOG", "onSuccess: sendCommand: " + command.action.command);
                }
            };

            // Checked again because baseUrl can be nulled by logout. The post goes to the base URL
            // itself with an empty path.
            if (service.baseUrl != null) {
                service.postRequest("", RequestBody.create(ApiClient.jsonMediaType(), body.toString()),
                        Notification.NotificationType.NOTIFICATION_WEBCHAT_COMMAND, callback);
            }
        }
    }
}
