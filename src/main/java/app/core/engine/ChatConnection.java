package app.core.engine;

import app.channel.model.ChannelState;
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

    public void banUser(String channel, String user) {
        if (client != null) {
            client.requestSetChannelMode(channel, "+b", user);
        }
    }
}
