/*
 * A thin wrapper over the engine client for channel moderation and private messages; every method
 * does nothing while client is null.
 */
package app.core.engine;

import app.channel.model.ChannelState;
import app.chat.protocol.ChatMessageMode;
import tv.ip.myheart.core.MyEngine;

/**
 * The chat connection of a call: the engine client that the call screen asks for the channel's
 * user list and modes.
 */
public class ChatConnection {
    public MyEngine client;

    /** Modes of the room this connection chats in (ChatRoomController.setRoom). */
    public ChannelState channelState;

    public void setModeForUser(String channel, String user, boolean muted) {
        if (client != null) {
            client.requestChannelSetChatMuteUsers(channel, user, muted);
        }
    }

    /** A chat line to a user or the channel service (mode PRIVMSG: a private message, not stored). */
    public void sendMessage(String text, String target, ChatMessageMode mode) {
        // Only PRIVMSG mode is sent; any other mode, or a null text or target, drops the message
        // silently. The text goes out as UTF-8 bytes.
        if (client != null && text != null && target != null && mode == ChatMessageMode.CHAT_MSG_MODE_PRIVMSG) {
            client.sendPrivateMessage(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), target, false);
        }
    }

    public void banUser(String channel, String user) {
        if (client != null) {
            // Sets channel mode +b with the user as its argument.
            client.requestSetChannelMode(channel, "+b", user);
        }
    }
}
