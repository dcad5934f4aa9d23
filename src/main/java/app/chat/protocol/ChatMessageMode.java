/*
 * Lists the single send mode a chat line can use: PRIVMSG.
 */
package app.chat.protocol;

/**
 * How a chat line is sent on the channel connection.
 */
public enum ChatMessageMode {
    CHAT_MSG_MODE_PRIVMSG
}
