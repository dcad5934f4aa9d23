/*
 * Tracks one room at a time. setRoom records the name, looks the room up in app.roomCache and
 * gives the connection a fresh ChannelState, and exitRoom clears these only for that same room.
 * Messages go out through app.servicesController with a MessageEventHandler that carries the
 * message, history is requested through app, and deletions go as a DELMESSAGES command on the
 * engine client bound at setRoom. setRoom must come first: room and chatConnection.client stay
 * null until then.
 */
package app.chat;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.channel.model.BaseChat;
import app.channel.model.ChannelListener;
import app.channel.model.ChannelState;
import app.channel.model.ChatMessage;
import app.core.engine.ChatConnection;
import app.media.Notification;
import chat.fragment.ChannelChatFragment;

/**
 * The room (class) chat that a RoomChatFragment in ChatRoom behaviour shows (AppContext
 * chatRoomController): the room it is in (setRoom/exitRoom), the engine chat connection used for
 * the room's modes, kicks and bans, and the room's messages, which go out by REST
 * (POST /room/message) and are paged from the room's history.
 */
public class ChatRoomController {

    public final AppContext app;

    /** The engine connection of the room: its modes (channelState), kick, ban and mute. */
    public final ChatConnection chatConnection = new ChatConnection();

    /** The room shown, from the room cache; null outside a room. */
    public BaseChat activeChat;

    /** The chat fragment of the room (set by the fragment that entered it). */
    public ChannelListener chatListener;

    /** Name of the room entered by setRoom; null outside a room. */
    public String room;

    public ChatRoomController(AppContext app) {
        this.app = app;
    }

    /** Enters a room: it becomes the active chat, with fresh modes, on the engine's connection. */
    public void setRoom(String room) {
        this.room = room;
        this.activeChat = app.roomCache.getRoom(room);
        // The client is taken from heartEngine when the room is entered; without an engine it
        // stays null, and deleteMessages then sends nothing.
        chatConnection.client = app.heartEngine != null ? app.heartEngine.engine : null;
        // Each entry gets a new ChannelState, so modes from a previously entered room are not
        // carried over.
        chatConnection.channelState = new ChannelState();
        chatConnection.channelState.channelName = room;
    }

    /** Leaves the room, when it is still the one entered. */
    public void exitRoom(String room) {
        // Names compare case-insensitively, so exitRoom("Lobby") leaves room "lobby"; an exit for
        // any other room, or when no room is set, changes nothing.
        if (this.room == null || !this.room.equalsIgnoreCase(room)) {
            return;
        }
        this.room = null;
        this.activeChat = null;
        this.chatListener = null;
    }

    /** Sends a message to the room; the reply (seq, req_id) is the ack the listeners get. */
    public void sendChatMessage(ChatMessage message, boolean confirm) {
        // A message with a targetUser goes to that user; otherwise it goes to the current room,
        // which is null if setRoom was never called.
        String target = message.targetUser != null ? message.targetUser : room;
        app.servicesController.sendRoomMessage(message.message, message.sourceId, target,
                app.roomCache.pickServer(target), app.settings.appNameId, new MessageEventHandler(app, message));
    }

    /** Asks for the room's messages before the given one (0: the latest). */
    public void loadHistory(long messageId) {
        // The room field is passed as it stands, with the "room" tag, so this relies on setRoom
        // having run.
        app.requestMessagesBefore(room, messageId, "room");
    }

    /**
     * Removes messages of the room: "DELMESSAGES #room s1 s2 ..." on the room's connection, as the
     * channel chat does; negative (local) ids are left out.
     */
    public void deleteMessages(List<Long> ids) {
        // Builds a list of ids separated by spaces: for [12, -1, 15] it gives "12 15 ", which trim
        // turns into "DELMESSAGES #lobby 12 15".
        String sequences = "";
        for (long id : ids) {
            if (id >= 0) {
                sequences += id + " ";
            }
        }
        // Nothing is sent when the list was empty or every id was negative, or when no engine
        // client was bound.
        if (sequences.isEmpty() || chatConnection.client == null) {
            return;
        }
        String command = String.format("%s #%s %s", "DELMESSAGES", room, sequences.trim());
        chatConnection.client.sendPublicMessage(command.getBytes(StandardCharsets.UTF_8), false);
    }

    /** A message of the open room was shown: it is read, and the room's chat is refreshed. */
    public void markMessageRead(ChatMessage message) {
        // The stored status is the ordinal of NOTIFICATION_STATUS_READ, so reordering that enum
        // changes the value written here.
        message.status = Notification.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal();
        // Only a ChannelChatFragment listener is refreshed; a null or other listener gets only the
        // status change.
        if (chatListener instanceof ChannelChatFragment) {
            ((ChannelChatFragment) chatListener).scheduleNotify();
        }
    }
}
