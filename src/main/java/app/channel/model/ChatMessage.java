/*
 * Represents one chat message and converts it between the forms the app moves it through:
 * Notification objects, database cursor rows, incoming server JSON, compact share strings such as
 * "image=<url> 1", and outgoing JSON. parseShareString is the hub of this conversion, since
 * fromJson reuses it for link messages and fillNotification uses it to derive media fields from a
 * notification's text. The integer mediaType code picks an attachment handler in createHandler.
 * That handler supplies the text key and the validity that toJson, getText and isValid rely on.
 * sequence is the row key in my_private_message: saveToDatabase sets it, and every setter called
 * with updateDatabase true writes one column by that key, so those setters need a saved message.
 */
package app.channel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.attachment.AudioChatAttachment;
import app.chat.attachment.ChatAttachment;
import app.chat.attachment.ContactChatAttachment;
import app.chat.attachment.ControlMessagesChatAttachment;
import app.chat.attachment.DocumentChatAttachment;
import app.chat.attachment.ImageChatAttachment;
import app.chat.attachment.InputChoiceChatAttachment;
import app.chat.attachment.LinkChatAttachment;
import app.chat.attachment.LocationChatAttachment;
import app.chat.attachment.ProposalChatAttachment;
import app.chat.attachment.StickerChatAttachment;
import app.chat.attachment.TextChatAttachment;
import app.chat.attachment.VideoChatAttachment;
import app.chat.request.JsonSource;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.Notification;
import app.media.Notification.NotificationDirection;
import app.media.Notification.NotificationMediaType;
import app.media.Notification.NotificationStatus;
import app.media.Notification.NotificationType;
import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.my.util.AppImageView;

/**
 * Mutable message record whose public fields are read and written directly by the parsers, the
 * database layer and the attachment handlers; status, direction and mediaType hold integer codes
 * rather than enums.
 */
public class ChatMessage implements JsonSource {

    /**
     * Server-side id: fromJson parses it from the "sequence" string, leaving 0 when that fails,
     * and uses it together with the sender to detect duplicates.
     */
    public long sourceId;
    public String sender;
    public String targetUser;
    public String message;
    /**
     * Local or remote media location; for contacts it holds the display name instead, and
     * setMediaUri with updateDatabase true also marks the row as downloaded.
     */
    public String mediaUri;
    public String subtitle;

    /**
     * Five free slots whose meaning depends on mediaType: for links they hold title, description,
     * site name and href; for input messages they hold the body, options and context JSON; for
     * audio and video, slot 1 holds "stream" when the share flag is 2.
     */
    public String optionalText1;
    public String optionalText2;
    public String optionalText3;
    public String optionalText4;
    public String optionalText5;

    public long timestamp;
    /**
     * Local row key in my_private_message, set by saveToDatabase; every setter that writes to the
     * database matches against it, and toJson adds the app's sequence offset before sending.
     */
    public long sequence;
    /**
     * Ordinal of NotificationStatus; fromJson sets 4 for received messages, and toNotification
     * maps the code back, falling to NONE when it is out of range.
     */
    public int status;
    /**
     * Ordinal of NotificationDirection; isOutgoing treats 1 as outgoing, and fromJson uses 2 for
     * incoming messages.
     */
    public int direction;
    public boolean isGroup;
    public boolean hiddenFlag;
    public long lastUpdated;

    /**
     * Media code shared by the parsers and createHandler: 0 text, 1 image, 2 audio, 3 video, 4
     * location, 5 document, 6 contact, 7 proposal, 8 link, 10 choice input, 11 text input, 13
     * sticker; createHandler shows any code above 14 as text.
     */
    public int mediaType = 0;
    public long dayStart;

    public boolean mediaRecorded;
    public boolean showDateHeader;
    public boolean extraFlagU;
    public boolean extraFlagV;

    public int mediaDuration;
    public int mediaSize;
    public int deliveryState = 0;
    public int retryCount;
    /**
     * Thumbnail location; for contacts it holds the contact's nick, and for proposals and links
     * the image URL.
     */
    public String thumbUri;
    public String fileId;
    public boolean fromWebChat;
    public String webCode;
    public long webPushSeq;
    public int playbackProgress;
    /**
     * Set when the message was built from a notification that names a chatTarget; isStale then
     * allows a window of 20000 instead of 5000.
     */
    public boolean fromNotification;
    public int playbackState;
    public String mediaOnlineUrl;
    public boolean notice;
    public boolean mediaDownloaded;
    public String proposalHref;
    public String proposalPrice;
    /** Sent or received in a channel chat (not stored with the private messages). */
    public boolean isChannel;
    public String mimeType;
    /** Loaded from the channel's message history. */
    public boolean fromHistory;
    /** Tell the user when the media file can't be found. */
    public boolean notifyMissing;

    public ChatMessage() {
    }

    /**
     * Copies a notification into message form, storing status, direction and media type as enum
     * ordinals so that toNotification can map them back. The setters are called with
     * updateDatabase false, so nothing is written to the database here.
     */
    public ChatMessage(Notification notification){
        sequence = notification.sequence;
        targetUser = notification.sender;
        sender = notification.sender;
        // For sent notifications the sender becomes the current user, while targetUser keeps the
        // notification's sender unless chatTarget overrides it below.
        if (notification.direction == Notification.NotificationDirection.NOTIFICATION_DIRECTION_SENT)
            sender = AppContext.instance.getUserName();
        status = notification.status.ordinal();
        sourceId = notification.sourceId;
        message = notification.text;
        mediaType = notification.mediaType.ordinal();
        setMediaUri(notification.mediaUri, false);
        setThumbUri(notification.thumbUri, false);
        mediaDuration = notification.mediaDuration;
        mediaRecorded = notification.mediaRecorded;
        mediaSize = notification.mediaSize;

        // 7 = proposal
        if (mediaType == 7){
            proposalHref = notification.proposalHref;
            proposalPrice = notification.proposalPrice;
        }
        isGroup = notification.isGroup;
        // A chatTarget replaces the target and flags the message, which widens its isStale window.
        if (notification.chatTarget != null) {
            targetUser = notification.chatTarget;
            fromNotification = true;
        }
        direction = notification.direction.ordinal();
        timestamp = notification.timestamp;
        optionalText1 = notification.optionalText1;
        optionalText2 = notification.optionalText2;
        optionalText3 = notification.optionalText3;
        optionalText4 = notification.optionalText4;
        optionalText5 = notification.optionalText5;
        notice = notification.notice;
        mediaDownloaded = notification.mediaDownloaded;
        hiddenFlag = notification.hiddenFlag;
        fileId = notification.fileId;
        setMediaOnlineUrl(notification.mediaOnlineUrl, false);
        fromWebChat = notification.fromWebChat;
        webCode = notification.webCode;
        webPushSeq = notification.webPushSeq;
        lastUpdated = notification.lastUpdated;
        fromHistory = notification.fromHistory;
    }

    /**
     * Builds a new message that carries only the content of source: text, media, proposal,
     * optional slots and web fields. Sender, target, sequence, status, direction and sourceId stay
     * at their defaults, and the timestamp is the current server time rather than the source's.
     */
    public static ChatMessage copy(ChatMessage source) {
        ChatMessage c = new ChatMessage();
        c.message = source.message;
        c.mediaType = source.mediaType;
        c.mediaDuration = source.mediaDuration;
        c.mediaSize = source.mediaSize;
        c.playbackProgress = source.playbackProgress;
        c.thumbUri = source.thumbUri;
        c.mediaUri = source.mediaUri;
        c.proposalHref = source.proposalHref;
        c.proposalPrice = source.proposalPrice;
        c.optionalText1 = source.optionalText1;
        c.optionalText2 = source.optionalText2;
        c.optionalText3 = source.optionalText3;
        c.optionalText4 = source.optionalText4;
        c.optionalText5 = source.optionalText5;
        c.fileId = source.fileId;
        c.mediaOnlineUrl = source.mediaOnlineUrl;
        c.fromWebChat = source.fromWebChat;
        c.webCode = source.webCode;
        c.webPushSeq = source.webPushSeq;
        c.timestamp = AppContext.instance.getServerTime();
        return c;
    }

    /**
     * Reads one row of the private message table by column name; getColumnIndex returns -1 for a
     * column missing from the projection, so the query must select every column read here.
     */
    public static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.targetUser = cursor.getString(cursor.getColumnIndex("target_user"));
        chatMessage.sender = cursor.getString(cursor.getColumnIndex("sender"));
        chatMessage.message = cursor.getString(cursor.getColumnIndex("message"));
        chatMessage.status = cursor.getInt(cursor.getColumnIndex("status"));
        chatMessage.direction = cursor.getInt(cursor.getColumnIndex("direction"));
        chatMessage.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        chatMessage.sequence = cursor.getInt(cursor.getColumnIndex("seq"));
        chatMessage.sourceId = cursor.getLong(cursor.getColumnIndex("source_id"));
        // Stored flags count as true for any value of 1 or more, while from_web_chat below must
        // equal 1 exactly.
        chatMessage.isGroup = 1 <= cursor.getInt(cursor.getColumnIndex("is_group"));
        cursor.getInt(cursor.getColumnIndex("status"));

        chatMessage.setThumbUri(cursor.getString(cursor.getColumnIndex("media_thumb_uri")), false);
        chatMessage.setMediaUri(cursor.getString(cursor.getColumnIndex("media_uri")), false);
        chatMessage.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
        chatMessage.mediaDownloaded = (1 <= cursor.getInt(cursor.getColumnIndex("media_downloaded")));
        chatMessage.mediaRecorded = (1 <= cursor.getInt(cursor.getColumnIndex("media_recorded")));
        chatMessage.mediaDuration = cursor.getInt(cursor.getColumnIndex("media_duration"));
        chatMessage.mediaSize = cursor.getInt(cursor.getColumnIndex("media_size"));
        chatMessage.proposalHref = cursor.getString(cursor.getColumnIndex("proposal_href"));
        chatMessage.proposalPrice = cursor.getString(cursor.getColumnIndex("proposal_price"));
        chatMessage.optionalText1 = cursor.getString(cursor.getColumnIndex("optional_text_1"));
        chatMessage.optionalText2 = cursor.getString(cursor.getColumnIndex("optional_text_2"));
        chatMessage.optionalText3 = cursor.getString(cursor.getColumnIndex("optional_text_3"));
        chatMessage.optionalText4 = cursor.getString(cursor.getColumnIndex("optional_text_4"));
        chatMessage.optionalText5 = cursor.getString(cursor.getColumnIndex("optional_text_5"));
        chatMessage.notice = (1 <= cursor.getInt(cursor.getColumnIndex("notice")));
        chatMessage.fileId = cursor.getString(cursor.getColumnIndex("file_id"));
        chatMessage.setMediaOnlineUrl(cursor.getString(cursor.getColumnIndex("media_online_url")), false);
        chatMessage.fromWebChat = (1 == cursor.getInt(cursor.getColumnIndex("from_web_chat")));
        chatMessage.webCode = cursor.getString(cursor.getColumnIndex("web_code"));
        chatMessage.webPushSeq = cursor.getLong(cursor.getColumnIndex("web_push_seq"));

        return chatMessage;
    }

    /**
     * Decodes a share string of the form prefix=payload, matching the prefix case-insensitively
     * after trimming, and only the first matching branch runs. A message is returned even when
     * nothing is recognised; mediaType then stays 0 (plain text) for an empty, malformed or
     * unknown payload.
     */
    public static ChatMessage parseShareString(String sharePacket) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.mediaType = 0;
        if (null == sharePacket || sharePacket.isEmpty())
            return chatMessage;
        String rawShare = sharePacket.trim();
        if (rawShare.toLowerCase().startsWith("location=")) {
            // Coordinates are parsed from the whole string including the prefix; only a two-value
            // result sets type 4, and no coordinate is stored on the message itself.
            double position[] = LocationChatAttachment.parseCoordinates(rawShare);
            if (2 == position.length) {
                chatMessage.mediaType = 4;
            }
        } else if (rawShare.toLowerCase().startsWith("contact=")) {
            rawShare = rawShare.substring("contact=".length());
            if (!rawShare.isEmpty()) {
                // The nick is lowercased and stored in thumbUri, while mediaUri gets the name the
                // database knows for it, or the nick when none is found; for example,
                // "contact=Ann" with no stored name puts "ann" in both.
                String nick = rawShare.toLowerCase().trim();
                String name = ChatDatabase.instance.getUserName(nick);
                chatMessage.setThumbUri(nick, false);
                chatMessage.setMediaUri(name != null ? name : nick, false);
                chatMessage.mediaType = 6;
            }
        } else if (rawShare.toLowerCase().startsWith("image=")) {
            rawShare = rawShare.substring("image=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                String[] uriBits = rawShare.split(" ");
                if (uriBits.length >= 2) {
                    if (uriBits[0].startsWith("http://") || uriBits[0].startsWith("https://")) {
                        if (2 == uriBits.length && null != uriBits[1] && uriBits[1].equalsIgnoreCase("1"))
                            chatMessage.mediaRecorded = true;
                        chatMessage.setMediaUri(uriBits[0], false);
                        chatMessage.setMediaOnlineUrl(uriBits[0], false);
                        chatMessage.mediaType = 1;
                    }
                } else {
                    chatMessage.setMediaUri(rawShare, false);
                    chatMessage.mediaType = 1;
                }
            }
        } else if (rawShare.toLowerCase().startsWith("audio=")) {
            rawShare = rawShare.substring("audio=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                String[] uriBits = rawShare.split(" ");
                if (uriBits.length >= 2) {
                    if (uriBits[0].startsWith("http://") || uriBits[0].startsWith("https://")) {
                        try {
                            if (uriBits[1] != null && !uriBits[1].isEmpty())
                                chatMessage.mediaDuration = Integer.parseInt(uriBits[1]);
                        } catch (NumberFormatException e) {
                            // A non-numeric duration returns at once, before mediaType is set, so
                            // the result reads as plain text.
                            return chatMessage;
                        }
                        if (3 == uriBits.length && null != uriBits[2] && uriBits[2].equalsIgnoreCase("1"))
                            chatMessage.mediaRecorded = true;
                        if (3 == uriBits.length && null != uriBits[2] && uriBits[2].equalsIgnoreCase("2"))
                            chatMessage.optionalText1 = "stream";
                        chatMessage.setMediaUri(uriBits[0], false);
                        chatMessage.setMediaOnlineUrl(uriBits[0], false);
                        chatMessage.mediaType = 2;
                    }
                }
            }
        } else if (rawShare.toLowerCase().startsWith("video=")) {
            rawShare = rawShare.substring("video=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                // Same token rules as audio, producing type 3.
                String[] uriBits = rawShare.split(" ");
                if (uriBits.length >= 2) {
                    if (uriBits[0].startsWith("http://") || uriBits[0].startsWith("https://")) {
                        try {
                            if (uriBits[1] != null && !uriBits[1].isEmpty())
                                chatMessage.mediaDuration = Integer.parseInt(uriBits[1]);
                        } catch (NumberFormatException e) {
                            return chatMessage;
                        }
                        if (3 == uriBits.length && null != uriBits[2] && uriBits[2].equalsIgnoreCase("1"))
                            chatMessage.mediaRecorded = true;
                        if (3 == uriBits.length && null != uriBits[2] && uriBits[2].equalsIgnoreCase("2"))
                            chatMessage.optionalText1 = "stream";
                        chatMessage.setMediaUri(uriBits[0], false);
                        chatMessage.setMediaOnlineUrl(uriBits[0], false);
                        chatMessage.mediaType = 3;
                    }
                }
            }
        } else if (rawShare.toLowerCase().startsWith("document=")) {
            rawShare = rawShare.substring("document=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                // As with images, a remote URL needs a second token, and a single token is taken
                // as a local URI. In both cases message becomes the last path segment of the
                // parsed payload, which fillNotification later uses as the notification text.
                String[] uriBits = rawShare.split(" ");
                if (uriBits.length >= 2) {
                    if (uriBits[0].startsWith("http://") || uriBits[0].startsWith("https://")) {
                        if (2 == uriBits.length && null != uriBits[1] && uriBits[1].equalsIgnoreCase("1"))
                            chatMessage.mediaRecorded = true;
                        chatMessage.setMediaUri(uriBits[0], false);
                        chatMessage.setMediaOnlineUrl(uriBits[0], false);
                        chatMessage.mediaType = 5;
                        Uri uri = Uri.parse(rawShare);
                        chatMessage.message = uri.getLastPathSegment();
                    }
                } else {
                    chatMessage.setMediaUri(rawShare, false);
                    chatMessage.mediaType = 5;
                    Uri uri = Uri.parse(rawShare);
                    chatMessage.message = uri.getLastPathSegment();
                }
            }
        } else if (rawShare.toLowerCase().startsWith("proposal=")) {
            rawShare = rawShare.substring("proposal=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                try {
                    // Every key here is read with getString, so a missing href, price, image or
                    // name throws into the catch. Fields set before the failure stay filled, but
                    // mediaType remains 0 because it is assigned last.
                    JSONObject jsonObject = new JSONObject(rawShare);
                    chatMessage.proposalHref = jsonObject.getString("href");
                    chatMessage.proposalPrice = jsonObject.getString("price");
                    chatMessage.setThumbUri(jsonObject.getString("image"), false);
                    chatMessage.message = jsonObject.getString("name");
                    chatMessage.mediaType = 7;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (rawShare.toLowerCase().startsWith("link=")) {
            rawShare = rawShare.substring("link=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                try {
                    JSONObject jsonObject = new JSONObject(rawShare);

                    if (jsonObject.has("image"))
                        chatMessage.setThumbUri(jsonObject.getString("image"), false);
                    if (jsonObject.has("description"))
                        chatMessage.optionalText2 = jsonObject.getString("description");
                    if(jsonObject.has("text"))
                        chatMessage.message = jsonObject.getString("text");
                    else
                        chatMessage.message = jsonObject.getString("href");
                    if(jsonObject.has("title"))
                        chatMessage.optionalText1 = jsonObject.getString("title");
                    else
                        chatMessage.optionalText1 = Uri.parse(jsonObject.getString("href")).getHost();
                    if(jsonObject.has("site_name"))
                        chatMessage.optionalText3 = jsonObject.getString("site_name");
                    else if(jsonObject.has("href"))
                        chatMessage.optionalText3 = Uri.parse(jsonObject.optString("href","")).getHost();
                    else
                        chatMessage.optionalText3 = "";
                    chatMessage.optionalText4 = jsonObject.optString("href","");
                    chatMessage.mediaType = 8;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (rawShare.toLowerCase().startsWith("input=")) {
            rawShare = rawShare.substring("input=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                try {
                    JSONObject jsonObject = new JSONObject(rawShare);

                    // The "type" value picks code 10 for choice and 11 for text, while any other
                    // value, or no type key, leaves 0. body must be an array and options and
                    // context must be objects, or the catch skips the keys that follow; all three
                    // are kept as JSON text.
                    if (jsonObject.has("type")){
                        switch (jsonObject.getString("type")){
                            case "choice":
                                chatMessage.mediaType = 10;
                                break;
                            case "text":
                                chatMessage.mediaType = 11;
                                break;
                            default:
                                chatMessage.mediaType = 0;
                                break;
                        }

                    }
                    if (jsonObject.has("body"))
                        chatMessage.optionalText1 = jsonObject.getJSONArray("body").toString();
                    if (jsonObject.has("options"))
                        chatMessage.optionalText2 = jsonObject.getJSONObject("options").toString();
                    if (jsonObject.has("context"))
                        chatMessage.optionalText3 = jsonObject.getJSONObject("context").toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if (rawShare.toLowerCase().startsWith("sticker=")) {
            rawShare = rawShare.substring("sticker=".length());
            if (!rawShare.isEmpty()) {
                rawShare = rawShare.trim();
                // Same token rules as images, producing type 13.
                String[] uriBits = rawShare.split(" ");
                if (uriBits.length >= 2) {
                    if (uriBits[0].startsWith("http://") || uriBits[0].startsWith("https://")) {
                        if (2 == uriBits.length && null != uriBits[1] && uriBits[1].equalsIgnoreCase("1"))
                            chatMessage.mediaRecorded = true;
                        chatMessage.setMediaUri(uriBits[0], false);
                        chatMessage.setMediaOnlineUrl(uriBits[0], false);
                        chatMessage.mediaType = 13;
                    }
                } else {
                    chatMessage.setMediaUri(rawShare, false);
                    chatMessage.mediaType = 13;
                }
            }
        }
        return chatMessage;
    }

    /**
     * Turns one incoming server message into a received message. It returns null when there is no
     * "sequence", when the sender is the current user (compared ignoring case), or when a message
     * with the same source and sourceId is already stored. A missing "source" or "ts", or a
     * wrongly typed value for a key that is read, throws JSONException to the caller.
     */
    public static ChatMessage fromJson(JSONObject chatMessageJsonObject) throws JSONException {
        ChatMessage chatMessage = new ChatMessage();

        if(!chatMessageJsonObject.has("sequence")) return null;

        String sequence = chatMessageJsonObject.getString("sequence");
        long id = 0L;
        // An unparsable sequence is printed and leaves sourceId at 0, and that 0 is then used in
        // the duplicate check.
        try { id = Long.parseLong(sequence); }catch (Exception e){e.printStackTrace();}
        chatMessage.sourceId = id;

        if (chatMessageJsonObject.has("text")){
            chatMessage.message = chatMessageJsonObject.getString("text");
        }

        String source = chatMessageJsonObject.getString("source");
        if(source != null && source.equalsIgnoreCase(AppContext.instance.getUserName()))
            return null;
        AppLog.log("CHATLOG", "saveChatMessage: source: "+source+" - sourceId: "+chatMessage.sourceId);

        if(ChatDatabase.instance.getPrivateMessageBySource(chatMessage.sourceId, source)!=null)
            return  null;

        chatMessage.sender = source;
        chatMessage.timestamp = chatMessageJsonObject.getLong("ts");
        chatMessage.status = 4;
        // incoming message
        chatMessage.direction = 2;

        // A group message targets the group name. A direct message targets the sender and marks
        // that sender as chatting in the database; this write happens before media parsing and
        // stays even if the parsing below throws.
        if(chatMessageJsonObject.has("group")) {
            chatMessage.targetUser = chatMessageJsonObject.getString("group");
            chatMessage.isGroup = true;
        } else {
            chatMessage.targetUser = source;
            chatMessage.isGroup = false;
            ChatDatabase.instance.setChatting(source, true);
        }

        // Server media names map to the same codes parseShareString uses; "text" and unknown names
        // leave code 0, so only the text is kept.
        if (chatMessageJsonObject.has("media_type")){
            String mediaType = chatMessageJsonObject.getString("media_type");
            switch (mediaType){
                case "text":
                    break;
                case "location":
                    chatMessage.mediaType = 4;
                    break;
                case "image":
                    chatMessage.mediaType = 1;
                    if (chatMessageJsonObject.has("file_thumb"))
                        chatMessage.setThumbUri(chatMessageJsonObject.getString("file_thumb"), false);
                    if (chatMessageJsonObject.has("file_full_url")) {
                        chatMessage.setMediaUri(chatMessageJsonObject.getString("file_full_url"), false);
                        chatMessage.setMediaOnlineUrl(chatMessageJsonObject.getString("file_full_url"), false);
                    }
                    // An image whose media_subtype is "sticker", compared ignoring case, becomes
                    // code 13 instead.
                    if(chatMessageJsonObject.has("media_subtype")){
                        String subtype = chatMessageJsonObject.optString("media_subtype","");
                        if(subtype.equalsIgnoreCase("sticker"))
                            chatMessage.mediaType = 13;
                    }
                    break;
                case "audio":
                    chatMessage.mediaType = 2;
                    if (chatMessageJsonObject.has("duration"))
                        chatMessage.mediaDuration = chatMessageJsonObject.getInt("duration");
                    if (chatMessageJsonObject.has("size"))
                        chatMessage.mediaSize = chatMessageJsonObject.getInt("size");
                    if (chatMessageJsonObject.has("file_full_url")) {
                        chatMessage.setMediaUri(chatMessageJsonObject.getString("file_full_url"), false);
                        chatMessage.setMediaOnlineUrl(chatMessageJsonObject.getString("file_full_url"), false);
                        // Only the presence of the "recordered" key counts, not its value, and it
                        // is checked only when a file URL is given.
                        if (chatMessageJsonObject.has("recordered"))
                            chatMessage.mediaRecorded = true;
                    }
                    break;
                case "video":
                    chatMessage.mediaType = 3;
                    if (chatMessageJsonObject.has("duration"))
                        chatMessage.mediaDuration = chatMessageJsonObject.getInt("duration");
                    if (chatMessageJsonObject.has("size"))
                        chatMessage.mediaSize = chatMessageJsonObject.getInt("size");
                    if (chatMessageJsonObject.has("file_full_url")) {
                        chatMessage.setMediaUri(chatMessageJsonObject.getString("file_full_url"), false);
                        chatMessage.setMediaOnlineUrl(chatMessageJsonObject.getString("file_full_url"), false);
                    }
                    if (chatMessageJsonObject.has("file_thumb"))
                        chatMessage.setThumbUri(chatMessageJsonObject.getString("file_thumb"), false);
                    break;
                case "application":
                    chatMessage.mediaType = 5;
                    if (chatMessageJsonObject.has("size"))
                        chatMessage.mediaSize = chatMessageJsonObject.getInt("size");
                    if (chatMessageJsonObject.has("file_full_url")) {
                        chatMessage.setMediaUri(chatMessageJsonObject.getString("file_full_url"), false);
                        chatMessage.setMediaOnlineUrl(chatMessageJsonObject.getString("file_full_url"), false);
                    }
                    // Without a "name", the label is the last path segment of mediaUri, which has
                    // been set only if file_full_url was present.
                    if(chatMessageJsonObject.has("name"))
                        chatMessage.message = chatMessageJsonObject.getString("name");
                    else{
                        Uri uri = Uri.parse(chatMessage.mediaUri);
                        chatMessage.message = uri.getLastPathSegment();
                    }
                    break;
                case "contact":
                    chatMessage.mediaType = 6;
                    if (chatMessageJsonObject.has("contact")) {
                        JSONObject contactJsonObject = chatMessageJsonObject.getJSONObject("contact");
                        if (contactJsonObject.has("nick"))
                            chatMessage.setThumbUri(contactJsonObject.getString("nick"), false);
                        if (contactJsonObject.has("name"))
                            chatMessage.setMediaUri(contactJsonObject.getString("name"), false);
                    }
                    break;
                case "proposal":
                    chatMessage.mediaType = 7;
                    if (chatMessageJsonObject.has("proposal")) {
                        JSONObject proposalJsonObject = chatMessageJsonObject.getJSONObject("proposal");
                        if (proposalJsonObject.has("href"))
                            chatMessage.proposalHref = proposalJsonObject.getString("href");
                        if (proposalJsonObject.has("price"))
                            chatMessage.proposalPrice = proposalJsonObject.getString("price");
                        if (proposalJsonObject.has("image"))
                            chatMessage.setThumbUri(proposalJsonObject.getString("image"), false);
                        if (proposalJsonObject.has("name"))
                            chatMessage.message = proposalJsonObject.getString("name");
                    }
                    break;
                case "link":{
                    chatMessage.mediaType = 8;
                    // The "text" field is first decoded as a share string in link=<json> form.
                    // When that yields no message and a "link" object exists, the fields are
                    // rebuilt from that object instead, using name rather than site_name as the
                    // site label. A missing "text" key throws before either path runs.
                    ChatMessage chatMessageFromparse = parseShareString(chatMessageJsonObject.getString("text"));
                    if((chatMessageFromparse.message == null || chatMessageFromparse.message.isEmpty()) && chatMessageJsonObject.has("link")){
                        chatMessageFromparse = new ChatMessage();
                        try{
                            final JSONObject linkObj = chatMessageJsonObject.getJSONObject("link");
                            if(linkObj.has("image"))
                                chatMessageFromparse.setThumbUri(linkObj.getString("image"), false);
                            if (linkObj.has("description"))
                                chatMessageFromparse.optionalText2 = linkObj.getString("description");
                            if(linkObj.has("text"))
                                chatMessageFromparse.message = linkObj.getString("text");
                            else
                                chatMessageFromparse.message = linkObj.getString("href");
                            if(linkObj.has("title"))
                                chatMessageFromparse.optionalText1 = linkObj.getString("title");
                            else
                                chatMessageFromparse.optionalText1 = Uri.parse(linkObj.getString("href")).getHost();
                            if(linkObj.has("name"))
                                chatMessageFromparse.optionalText3 = linkObj.getString("name");
                            else
                                chatMessageFromparse.optionalText3 = Uri.parse(linkObj.getString("href")).getHost();
                            chatMessageFromparse.optionalText4 = linkObj.getString("href");
                            chatMessageFromparse.mediaType = 8;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the link fields are copied across; mediaType stays 8 even when both
                    // parsing paths failed.
                    chatMessage.setThumbUri(chatMessageFromparse.thumbUri, false);
                    chatMessage.optionalText1 = chatMessageFromparse.optionalText1;
                    chatMessage.optionalText2 = chatMessageFromparse.optionalText2;
                    chatMessage.optionalText3 = chatMessageFromparse.optionalText3;
                    chatMessage.optionalText4 = chatMessageFromparse.optionalText4;
                    chatMessage.message = chatMessageFromparse.message;
                    break;}
            }
        }

        return chatMessage;
    }

    /**
     * Derives media fields for a notification from its share-string text, then mutates and returns
     * the same object. valid reflects whether the chosen handler is enabled, and a zero timestamp
     * is replaced by the current server time.
     */
    public static Notification fillNotification(Notification notification) {
        ChatMessage chatMessage = parseShareString(notification.text);
        notification.mediaType = NotificationMediaType.fromCode(chatMessage.mediaType);
        notification.mediaUri = chatMessage.mediaUri;
        notification.thumbUri = chatMessage.thumbUri;
        notification.mediaDuration = chatMessage.mediaDuration;
        notification.mediaRecorded = chatMessage.mediaRecorded;
        notification.valid = chatMessage.isValid();
        if (0 == notification.timestamp)
            notification.timestamp = AppContext.instance.getServerTime();
        notification.optionalText1 = chatMessage.optionalText1;
        notification.optionalText2 = chatMessage.optionalText2;
        notification.optionalText3 = chatMessage.optionalText3;
        notification.optionalText4 = chatMessage.optionalText4;
        notification.optionalText5 = chatMessage.optionalText5;
        notification.fileId = chatMessage.fileId;
        notification.mediaOnlineUrl = chatMessage.mediaOnlineUrl;
        notification.fromWebChat = chatMessage.fromWebChat;
        notification.webPushSeq = chatMessage.webPushSeq;
        notification.webCode = chatMessage.webCode;

        // 7 = proposal, 5 = document, 8 = link
        if(chatMessage.mediaType == 7){
            notification.proposalHref = chatMessage.proposalHref;
            notification.proposalPrice = chatMessage.proposalPrice;
            notification.thumbUri = chatMessage.thumbUri;
            notification.text = chatMessage.message;
        } else if(chatMessage.mediaType == 5){
            notification.text = chatMessage.message;
        } else if(chatMessage.mediaType == 8){
            notification.text = chatMessage.message;
        }
        return notification;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("target", targetUser);
            result.put("group", isGroup);
            result.put("source", sender);
            // Integer division by 1000, so a timestamp of 12345 is sent as 12.
            result.put("ts", timestamp / 1000);
            // The app-wide sequence offset is added to the local sequence, and the sum is sent as
            // a string.
            result.put("sequence", String.valueOf(AppContext.instance.getSequenceOffset() + sequence));
            result.put("direction", direction);
            result.put("status", status);
            result.put("type", Notification.typeForMediaType(this.mediaType).typeName);
            result.put("mode", 0);
            // text and data both come from the handler's key; data also removes every "link="
            // occurrence, so a link share carries only its JSON.
            result.put("text", this.getText());
            result.put("file_url", this.mediaOnlineUrl);
            // The display name comes from the database, falling back to the raw sender id.
            String senderName = ChatDatabase.instance.getUserName(this.sender);
            if (senderName == null)
                senderName = this.sender;
            result.put("name", senderName);

            result.put("id", this.sourceId);
            result.put("data", this.getText().replace("link=",""));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a handler with no context or callback, used for queries such as getKey and
     * isEnabled; a new one is built on each call.
     */
    public final ChatAttachment getHandler() {
        return createHandler(null,null);

    }
    /**
     * Chooses the attachment class from mediaType through NotificationMediaType.fromCode. Input
     * and apply share one class, as do the parked-message and ended-session control messages, and
     * text, none and anything unmatched fall to TextChatAttachment.
     */
    public ChatAttachment createHandler(Context context, ChatCallback chatCallback) {

        // codes outside the known media types are shown as plain text
        if(this.mediaType > 14)
            return  new TextChatAttachment(context, chatCallback, this);

        switch (NotificationMediaType.fromCode(this.mediaType)) {
            case NOTIFICATION_MEDIA_IMAGE:
                return new ImageChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_AUDIO:
                return new AudioChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_VIDEO:
                return new VideoChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_LOCATION:
                return new LocationChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_CONTACT:
                return new ContactChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_DOCUMENT:
                return new DocumentChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_PROPOSAL:
                return new ProposalChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_LINK:
                return new LinkChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_INPUT:
            case NOTIFICATION_MEDIA_APPLY:
                return new InputChoiceChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_PARKED_MESSAGE:
            case NOTIFICATION_MEDIA_ENDED_SESSION:
                return new ControlMessagesChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_STICKER:
                return new StickerChatAttachment(context, chatCallback, this);
            case NOTIFICATION_MEDIA_TEXT:
            case NOTIFICATION_MEDIA_NONE:
            default:
                return new TextChatAttachment(context, chatCallback, this);
        }
    }

    /**
     * Adds the server time difference stored in settings to the message timestamp.
     */
    public long getAdjustedTimestamp() {
        return timestamp + AppContext.instance.settings.serverTimeDiff;
    }

    public boolean isOutgoing() {
        return direction == 1;
    }

    /**
     * A message is valid when the handler for its media type reports itself enabled; a share
     * string that failed to parse has code 0 and so gets the text handler.
     */
    public boolean isValid() {
        return getHandler().isEnabled();
    }

    /**
     * Stores the message and replaces sequence with the value returned, which the setters below
     * use as the row key; call this before any setter with updateDatabase true.
     */
    public void saveToDatabase() {
            this.sequence = ChatDatabase.instance.addPrivateMessage(this);
    }

    /**
     * With updateDatabase false only the field changes, which is how the constructor and the
     * parsers use it; with true, file_id is also written for the current sequence.
     */
    public void setFileId(String fileId, boolean updateDatabase) {
        this.fileId = fileId;
        if (updateDatabase) {
            ChatDatabase.instance.setPrivateMessageFileId(sequence, fileId);
        }
    }

    public void setMediaOnlineUrl(String url, boolean updateDatabase) {
        this.mediaOnlineUrl = url;
        if (updateDatabase) {
            // Locks on the shared helper instance, so this write is serialised with any other code
            // that locks the same instance, including the other setters here; sequence is read
            // once, so the row updated is the one current when the call starts.
            SQLiteOpenHelper database = ChatDatabase.instance;
            long sequence = this.sequence;
            synchronized (database) {
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("media_online_url", url);
                writableDatabase.update("my_private_message", values, "seq =?", new String[]{String.valueOf(sequence)});
            }
        }
    }

    /**
     * Same pattern as setMediaOnlineUrl, writing the media_thumb_uri column.
     */
    public void setThumbUri(String thumbUri, boolean updateDatabase) {
        this.thumbUri = thumbUri;
        if (updateDatabase) {
            SQLiteOpenHelper database = ChatDatabase.instance;
            long sequence = this.sequence;
            synchronized (database) {
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("media_thumb_uri", thumbUri);
                writableDatabase.update("my_private_message", values, "seq =?", new String[]{String.valueOf(sequence)});
            }
        }
    }

    public void setMediaUri(String mediaUri, boolean updateDatabase) {
        this.mediaUri = mediaUri;
        if (updateDatabase) {
            SQLiteOpenHelper database = ChatDatabase.instance;
            long sequence = this.sequence;
            synchronized (database) {
                SQLiteDatabase writableDatabase = database.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Storing a media URI in the database also sets media_downloaded to true for that
                // row.
                values.put("media_uri", mediaUri);
                values.put("media_downloaded", Boolean.TRUE);
                writableDatabase.update("my_private_message", values, "seq =?", new String[]{String.valueOf(sequence)});
            }
        }
    }

    /**
     * The text is written to the database for the current sequence only when updateDatabase is
     * true.
     */
    public void setMessage(String text, boolean updateDatabase) {
        this.message = text;
        if (updateDatabase) {
            ChatDatabase.instance.setPrivateMessageText(sequence, text);
        }
    }

    /**
     * The handler's key is the message's wire form, which toJson uses for both text and data.
     */
    public String getText() throws JSONException {
        return getHandler().getKey();
    }

    // true when the message is older than the allowed window before relevantTime
    public boolean isStale(long relevantTime) {
        // With relevantTime 100000, a message built from a notification is stale below 80000, and
        // any other message below 95000, in the same units as timestamp.
        if(fromNotification)
            return timestamp < relevantTime - 20000L;
        return timestamp < relevantTime - 5000L;

    }

    /**
     * Rebuilds a chat notification from the fields. Status and direction codes are matched by a
     * linear search over each enum's ordinals, falling back to the NONE constants for any code
     * that is no constant's ordinal.
     */
    public Notification toNotification() {
        Notification notification = new Notification();
        NotificationDirection notificationDirection = NotificationDirection.NOTIFICATION_DIRECTION_NONE;
        for (NotificationDirection value : NotificationDirection.values()) {
            if (direction == value.ordinal()) {
                notificationDirection = value;
                break;
            }
        }
        notification.direction = notificationDirection;
        notification.text = message;
        notification.sender = sender;
        notification.targetUser = targetUser;
        notification.sourceId = sourceId;
        notification.type = NotificationType.NOTIFICATION_CHAT;
        NotificationStatus notificationStatus = NotificationStatus.NOTIFICATION_STATUS_NONE;
        for (NotificationStatus value : NotificationStatus.values()) {
            if (status == value.ordinal()) {
                notificationStatus = value;
                break;
            }
        }
        notification.status = notificationStatus;
        notification.sequence = sequence;
        notification.isGroup = isGroup;
        notification.mediaType = NotificationMediaType.fromCode(mediaType);
        notification.thumbUri = thumbUri;
        notification.mediaUri = mediaUri;
        notification.mediaRecorded = mediaRecorded;
        notification.mediaSize = mediaSize;
        notification.proposalHref = proposalHref;
        notification.proposalPrice = proposalPrice;
        notification.optionalText1 = optionalText1;
        notification.optionalText2 = optionalText2;
        notification.optionalText3 = optionalText3;
        notification.optionalText4 = optionalText4;
        notification.optionalText5 = optionalText5;
        notification.hiddenFlag = hiddenFlag;
        notification.timestamp = timestamp;
        notification.notice = notice;
        notification.mediaDownloaded = mediaDownloaded;
        notification.fileId = fileId;
        notification.mediaOnlineUrl = mediaOnlineUrl;
        notification.fromWebChat = fromWebChat;
        notification.webCode = webCode;
        notification.webPushSeq = webPushSeq;
        notification.lastUpdated = lastUpdated;
        return notification;
    }

    /**
     * Plain holder of a chat row's view references; every field is public and is filled and read
     * by the code that builds the row.
     */
    public static class MessageViewHolder {
        public View rootView;
        public View bubbleFrame;
        public Button actionButton;
        public TextView timeText;
        public TextView linkText;
        public ImageView avatarView;
        public TextView senderText;
        public ImageView thumbView;
        public  TextView statusText;
        public TextView detailText;
        public ImageView stickerView;
        public AppImageView mediaImage;
        public ImageView playIcon;
        public View overlayView;
        public TextView sizeText;
        public TextView durationText;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView iconView;
        public View rightDivider;
        public ChatBubbleView bubble;
        public TextView dateText;
        public ImageButton menuButton;
        public AppCompatSeekBar seekBar;
        public ImageButton retryButton;
        public View headerView;
        public View footerView;
        public View leftDivider;
        public View separatorView;
        public View contentFrame;
        public View progressView;
        // the names the image, link, location and input-choice rows give their views
        public TextView txtStatus;
        public ImageView iconStatusSending;
        public ImageView iconStatusSrvRcv;
        public ImageView iconStatusCliRcv;
        public ImageView iconStatusRead;
        public ImageView iconFailed;
        public TextView txtName;
        public View actionView;
        public LinearLayout parentChatBalloon;
        public ChatBubbleView chatBalloon;
        public TextView txtDate;
        public TextView dateHeader;
        public TextView txtMessage;
        public View selectionView;
        public View llabView;
        public TextView txtTitle;
        public TextView txtLink;
        public TextView txtDescription;
    }
}
