/*
 * Carries one event to listeners as a plain mutable object. The four enum fields classify it, and
 * the public fields hold whatever reply, chat line or media details the sender filled in; the rest
 * keep Java defaults (null, 0, false). The enums also serve as stored and wire numbers, so the
 * static helpers turn numbers back into constants, sending anything out of range to the NONE
 * member. typeForMediaType then converts a stored media type into a web chat MessageType.
 */
package app.media;

import app.chat.RequestException;

/**
 * One event delivered to the app's listeners: the reply to a backend request (type = the request's
 * NotificationType, body = the reply's "body", error = the failure) or a chat/CTCP event.
 * ChatMessage stores status, direction and mediaType as the ordinals of the enums below, so their
 * order is part of the stored data.
 */
public class Notification {

    /**
     * The request and event types. Requests carry their type as the OkHttp request tag, and
     * ServicesController tests two ordinals: 55 (NOTIFICATION_UPLOAD_FILE) is sent to the content
     * base URL, 79 (NOTIFICATION_REQUEST_SNS) is identified by its mas_token and sent without
     * X-Authorization. Keep the order.
     */
    public enum NotificationType {
        /**
         * Counting from NONE = 0, the groups start at CHAT 1, ENTER_CHANNEL 10, REG_IDENTIFY 26,
         * GET_CONTACTS 38, GET_MESSAGES 49, CREATE_GROUP 57, GET_CHANNEL_PROFILE 68 and
         * REQUEST_SNS 79, with CREATE_GLASS_SESSION 80 last, giving 81 constants. Adding a
         * constant at the end keeps all of these numbers.
         */
        NOTIFICATION_NONE,
        // events
        NOTIFICATION_CHAT,
        NOTIFICATION_CTCP,
        NOTIFICATION_INVITE,
        NOTIFICATION_CONFIRM_MESSAGES,
        NOTIFICATION_PLAYLIST_COMMAND,
        NOTIFICATION_WEBCHAT_COMMAND,
        NOTIFICATION_QUIZ,
        NOTIFICATION_POLL,
        NOTIFICATION_WALLET,
        // channel commands of the realtime engine
        NOTIFICATION_ENTER_CHANNEL,
        NOTIFICATION_LEAVE_CHANNEL,
        NOTIFICATION_CLOSE_CHANNEL,
        NOTIFICATION_CHANNEL_LIST,
        NOTIFICATION_CHANNEL_INFO,
        NOTIFICATION_USER_LIST,
        NOTIFICATION_KICK_USER,
        NOTIFICATION_SET_CHANNEL_TOPIC,
        NOTIFICATION_SET_CHANNEL_MODE,
        NOTIFICATION_BAN_LIST,
        // BaseActivity2 tests ordinal 20 for the unregister reply
        NOTIFICATION_SET_UNREGISTER,
        NOTIFICATION_MUTE_USERS,
        NOTIFICATION_ADD_IM_USER,
        NOTIFICATION_DEL_IM_USER,
        NOTIFICATION_CHECK_ONLINE_USERS,
        NOTIFICATION_MEDIA_STATE,
        // registration and device
        NOTIFICATION_REG_IDENTIFY,
        NOTIFICATION_REG_CONFIRM,
        NOTIFICATION_REGISTRATION_THIRD_PART,
        NOTIFICATION_VERIFY_NICK,
        NOTIFICATION_GET_USER_INFO,
        NOTIFICATION_SET_NICK,
        NOTIFICATION_UPDATE_PROFILE,
        NOTIFICATION_SET_AVATAR_ID,
        NOTIFICATION_SET_TOKEN,
        NOTIFICATION_SET_PASSWORD,
        NOTIFICATION_GET_PRIVACY_SETTINGS,
        NOTIFICATION_SET_PRIVACY_SETTINGS,
        // users
        NOTIFICATION_GET_CONTACTS,
        NOTIFICATION_QUERY_USER,
        NOTIFICATION_QUERY_NEARBY_USERS,
        NOTIFICATION_GET_USER_BASIC_PROFILE,
        NOTIFICATION_GET_USER_PROFILE,
        NOTIFICATION_GET_USER_RELATIONS_FROM,
        NOTIFICATION_GET_USER_RELATIONS_TO,
        NOTIFICATION_SET_FOLLOW,
        NOTIFICATION_SET_UNFOLLOW,
        NOTIFICATION_SET_BLOCK,
        NOTIFICATION_SET_UNBLOCK,
        // messages and files
        NOTIFICATION_GET_MESSAGES,
        NOTIFICATION_SEND_ROOM_MESSAGE,
        NOTIFICATION_SEND_REPORT,
        NOTIFICATION_INVITE_USERS,
        NOTIFICATION_INVITE_ALL_FOLLOWERS,
        NOTIFICATION_DOWNLOAD_FILE,
        /**
         * Ordinal 55 counted from NONE; a constant inserted anywhere above it shifts this number.
         */
        NOTIFICATION_UPLOAD_FILE,
        NOTIFICATION_GET_FILE_META,
        // groups
        NOTIFICATION_CREATE_GROUP,
        NOTIFICATION_UPDATE_GROUP,
        NOTIFICATION_REMOVE_GROUP,
        NOTIFICATION_GET_GROUP_BASIC_PROFILE,
        NOTIFICATION_GET_GROUP_PROFILE,
        NOTIFICATION_SET_GROUP_AVATAR_ID,
        NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY,
        NOTIFICATION_MUTE_GROUP_MEMBER,
        NOTIFICATION_REMOVE_GROUP_MEMBER,
        NOTIFICATION_REVOKE_GROUP_TOKEN,
        NOTIFICATION_JOIN_GROUP,
        // channels
        NOTIFICATION_GET_CHANNEL_PROFILE,
        NOTIFICATION_GET_CHANNEL_MESSAGES,
        NOTIFICATION_CHANNEL_SETUP,
        NOTIFICATION_GET_CHANNEL_BANNER,
        NOTIFICATION_SET_CHANNEL_BANNER,
        NOTIFICATION_GET_CHANNEL_EVENT,
        NOTIFICATION_SET_CHANNEL_EVENT,
        NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE,
        NOTIFICATION_SET_CHANNEL_WELCOME_MESSAGE,
        NOTIFICATION_SET_CHANNEL_ACTIVITY,
        NOTIFICATION_GET_SPONSOR_SETTINGS,
        // push topics (mas_token, no X-Authorization)
        NOTIFICATION_REQUEST_SNS,
        // glass-device pairing
        NOTIFICATION_CREATE_GLASS_SESSION
    }

    /** Message status; the ordinal is what ChatMessage.status stores (0-5). */
    public enum NotificationStatus {
        /**
         * Ordinal 0 and the default status. A new status added after READ (5) keeps stored values
         * meaning the same.
         */
        NOTIFICATION_STATUS_NONE,
        NOTIFICATION_STATUS_ERROR,
        NOTIFICATION_STATUS_SENDING,
        NOTIFICATION_STATUS_SENT,
        NOTIFICATION_STATUS_RECEIVED,
        NOTIFICATION_STATUS_READ
    }

    /** Message direction; ChatMessage.direction stores the ordinal (1 outgoing, 2 incoming). */
    public enum NotificationDirection {
        NOTIFICATION_DIRECTION_NONE,
        NOTIFICATION_DIRECTION_SENT,
        NOTIFICATION_DIRECTION_RECEIVED
    }

    /**
     * Media type; ChatMessage.mediaType stores the ordinal (1 image, 2 audio, 3 video, 4 location,
     * 5 document, 6 contact, 7 proposal, 8 link, 9/12 control messages, 10/11 input, 13 sticker).
     */
    public enum NotificationMediaType {
        /**
         * NONE is 0, the default of mediaType and the fallback of fromCode.
         */
        NOTIFICATION_MEDIA_NONE,
        NOTIFICATION_MEDIA_IMAGE,
        NOTIFICATION_MEDIA_AUDIO,
        NOTIFICATION_MEDIA_VIDEO,
        NOTIFICATION_MEDIA_LOCATION,
        NOTIFICATION_MEDIA_DOCUMENT,
        NOTIFICATION_MEDIA_CONTACT,
        NOTIFICATION_MEDIA_PROPOSAL,
        NOTIFICATION_MEDIA_LINK,
        NOTIFICATION_MEDIA_PARKED_MESSAGE,
        NOTIFICATION_MEDIA_INPUT,
        NOTIFICATION_MEDIA_APPLY,
        NOTIFICATION_MEDIA_ENDED_SESSION,
        NOTIFICATION_MEDIA_STICKER,
        /**
         * TEXT is ordinal 14, beyond the codes listed above, and maps to MessageType.TEXT. A new
         * media type belongs after it.
         */
        NOTIFICATION_MEDIA_TEXT;

        /** A stored code outside the known range becomes NONE. */
        public static NotificationMediaType fromCode(int code) {
            // The range check turns a stored code that matches no constant into NONE instead of an
            // ArrayIndexOutOfBoundsException: fromCode(15) and fromCode(-1) give NONE, and
            // fromCode(13) gives STICKER.
            NotificationMediaType[] values = values();
            if (code < 0 || code >= values.length) return NOTIFICATION_MEDIA_NONE;
            return values[code];
        }
    }

    /**
     * Message types of the web chat protocol: "type" carries the code, and a message's media type
     * maps to one of these for the outgoing JSON.
     */
    public enum MessageType {
        /**
         * NONE and TEXT share the name "text" but have codes 0 and 6; INPUT_TEXT and INPUT_CHOICE
         * share "input" with codes 12 and 13. Only the code tells these pairs apart.
         */
        NONE(0, "text"),
        AUDIO(1, "audio"),
        CONTACT(2, "contact"),
        IMAGE(3, "image"),
        LOCATION(4, "location"),
        FILE(5, "file"),
        TEXT(6, "text"),
        VIDEO(7, "video"),
        MESSAGE_CONTROL(8, "control"),
        PROPOSAL(9, "proposal"),
        STICKER(10, "sticker"),
        LINK(11, "link"),
        INPUT_TEXT(12, "input"),
        INPUT_CHOICE(13, "input");

        /**
         * Held in a field rather than taken from the ordinal. The two happen to match here (0 to
         * 13), but reordering the constants would not change a code.
         */
        public final int code;
        public final String typeName;

        MessageType(int code, String typeName) {
            this.code = code;
            this.typeName = typeName;
        }
    }

    /** Why a user left a channel. */
    public enum ChannelLeftReason {
        NONE,
        LEFT,
        KICKED,
        BANNED,
        DISCONNECTED
    }

    /**
     * A new Notification starts with every enum field at its NONE constant, so a sender that sets
     * only some of them leaves the rest non-null.
     */
    public NotificationType type = NotificationType.NOTIFICATION_NONE;
    public NotificationStatus status = NotificationStatus.NOTIFICATION_STATUS_NONE;
    public NotificationDirection direction = NotificationDirection.NOTIFICATION_DIRECTION_NONE;
    public NotificationMediaType mediaType = NotificationMediaType.NOTIFICATION_MEDIA_NONE;

    // reply to a backend request
    public Object body;
    public RequestException error;
    /**
     * Primitive fields default to 0 or false, so an unset value looks the same as a real 0 or
     * false.
     */
    public long id;
    public String deviceId;
    public String nick;
    public String password;
    public String name;
    public String avatarId;
    public String email;
    public String phone;
    public String termsRevision;
    public String newTermsRevision;
    public String newTermsUrl;
    public boolean noAccountPassword;
    public boolean guest;

    // chat and CTCP events
    public String message;
    public String sender;
    public String targetUser;
    public String chatTarget;
    public String channel;
    public boolean outgoing;
    public boolean unread;
    public boolean fromSelf;
    /** Shown once per id (channel messages that may arrive twice). */
    public boolean deduplicate;
    /** A line of the channel's stored history (ChatMessage.fromHistory). */
    public boolean fromHistory;
    public boolean deleted;
    public String text;
    public long sequence;
    public long sourceId;
    public long timestamp;
    public long lastUpdated;
    public boolean isGroup;
    public boolean hiddenFlag;
    public boolean notice;
    public boolean valid;

    // media
    public String mediaUri;
    public String thumbUri;
    public String mediaOnlineUrl;
    public String fileId;
    public String fileUrl;
    /**
     * An int, the type FileUtils.formatSize takes.
     */
    public int fileSize;
    public int mediaDuration;
    public int mediaSize;
    public boolean mediaRecorded;
    public boolean mediaDownloaded;
    public String proposalHref;
    public String proposalPrice;
    public String optionalText1;
    public String optionalText2;
    public String optionalText3;
    public String optionalText4;
    public String optionalText5;

    // web chat
    public boolean fromWebChat;
    public String webCode;
    public long webPushSeq;

    /** The type with this ordinal; an ordinal outside the enum gives NOTIFICATION_NONE. */
    public static NotificationType typeFromOrdinal(int ordinal) {
        // Same rule as fromCode: with 81 constants, typeFromOrdinal(55) gives
        // NOTIFICATION_UPLOAD_FILE, while 81 or -1 give NOTIFICATION_NONE.
        NotificationType[] values = NotificationType.values();
        if (ordinal < 0 || ordinal >= values.length) return NotificationType.NOTIFICATION_NONE;
        return values[ordinal];
    }

    /** The web chat message type of a stored media type (ChatMessage.mediaType). */
    public static MessageType typeForMediaType(int mediaType) {
        // An out-of-range code comes back from fromCode as NONE and so lands in the default
        // branch.
        switch (NotificationMediaType.fromCode(mediaType)) {
            case NOTIFICATION_MEDIA_IMAGE:
                return MessageType.IMAGE;
            case NOTIFICATION_MEDIA_AUDIO:
                return MessageType.AUDIO;
            case NOTIFICATION_MEDIA_VIDEO:
                return MessageType.VIDEO;
            case NOTIFICATION_MEDIA_LOCATION:
                return MessageType.LOCATION;
            case NOTIFICATION_MEDIA_DOCUMENT:
                return MessageType.FILE;
            case NOTIFICATION_MEDIA_CONTACT:
                return MessageType.CONTACT;
            case NOTIFICATION_MEDIA_PROPOSAL:
                return MessageType.PROPOSAL;
            case NOTIFICATION_MEDIA_LINK:
                return MessageType.LINK;
            // Parked messages (9) and ended sessions (12) both go out as MESSAGE_CONTROL, code 8.
            case NOTIFICATION_MEDIA_PARKED_MESSAGE:
            case NOTIFICATION_MEDIA_ENDED_SESSION:
                return MessageType.MESSAGE_CONTROL;
            // The input pair crosses by name: INPUT (10) goes out as INPUT_CHOICE (13) and APPLY
            // (11) as INPUT_TEXT (12).
            case NOTIFICATION_MEDIA_INPUT:
                return MessageType.INPUT_CHOICE;
            case NOTIFICATION_MEDIA_APPLY:
                return MessageType.INPUT_TEXT;
            case NOTIFICATION_MEDIA_STICKER:
                return MessageType.STICKER;
            case NOTIFICATION_MEDIA_TEXT:
                return MessageType.TEXT;
            // NONE and any unmatched value give MessageType.NONE (code 0, name "text"), not TEXT
            // (code 6).
            default:
                return MessageType.NONE;
        }
    }
}
