package app.core.engine;

import tv.ip.myheart.core.MyEngine;

/**
 * The chat connection of a call: the engine client that the call screen asks for the channel's
 * user list and modes.
 */
public class ChatConnection {
    public MyEngine client;
}
