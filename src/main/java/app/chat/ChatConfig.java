package app.chat;

/**
 * Chat configuration values read by the channel state.
 */
public class ChatConfig {
    /** How the app behaves on a mobile data connection. */
    public static int mobileMode;
}
