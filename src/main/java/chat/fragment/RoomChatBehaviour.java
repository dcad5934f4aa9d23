/*
 * Three int codes, 1 to 3, naming what a chat fragment shows. They travel as plain ints, so
 * callers and checks must use these same numbers.
 */
package chat.fragment;

/**
 * What a {@link RoomChatFragment} is the chat of (its "behaviour" argument): the current channel,
 * a room of the classes list opened in the embedded panel (RoomChatFragment.newInstance(2, room)),
 * or the chat-only room screen, whose host names the room (ChatRoomActivity,
 * RoomChatFragment.newInstance(3, null)).
 */
public class RoomChatBehaviour {
    public static final int ChannelChat = 1;
    public static final int ChatRoom = 2;
    public static final int PrivateChat = 3;
}
