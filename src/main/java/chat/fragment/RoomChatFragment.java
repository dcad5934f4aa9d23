/*
 * Adapts the channel chat screen to three behaviours (channel chat, private chat and chat room),
 * read in onCreate from saved state or arguments and kept in behaviour. Most overrides branch on
 * that value and route moderation, deletion, history paging and sending to the session, the chat
 * host or the session's chat room controller; several do nothing for a behaviour they don't list.
 * Each outgoing send bumps the room cache's sent count for chatId and re-runs setChatInputVisible,
 * which picks between the open input, a daily-limit button and a locked panel. In chat-room mode
 * the fragment joins the room in onCreate and leaves it in onDestroyView.
 */
package chat.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.chat.AppContext;
import app.chat.ChatRoomController;
import app.database.ChatDatabase;
import app.channel.model.ChannelInfo;
import app.channel.model.ChannelState;
import app.channel.model.ChatMessage;
import app.media.AppLog;
import app.media.Notification.NotificationMediaType;
import tv.ip.school.box.R;

public class RoomChatFragment extends ChannelChatFragment
{
    public interface RoomChatListener {
    }

    /**
     * Holds one of the RoomChatBehaviour constants; it is set in onCreate and decides every
     * routing branch below.
     */
    public int behaviour;
    /**
     * Only read by close() in chat-room mode, where it must be a ClassesListFragment because of
     * the cast there.
     */
    public RoomChatListener listener = null;
    public String roomName = null;
    /** The fragment shows a room (ChatRoom behaviour). */
    public boolean roomMode = false;

    /**
     * Stores the room name only for the ChatRoom behaviour and only when it is non-null, so other
     * behaviours get a bundle with just "behaviour".
     */
    static public RoomChatFragment newInstance(int behaviour, String room) {
        RoomChatFragment fragment = new RoomChatFragment();
        Bundle args = new Bundle();
        args.putInt("behaviour", behaviour);
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            if (null != room)
                args.putString("room", room);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setModeForUser(String user, String mode, boolean add) {
        // PrivateChat, and any other value, falls through with no effect.
        if (RoomChatBehaviour.ChannelChat == behaviour) {
            session.setUserMuted(user, mode, add);
        } else if (RoomChatBehaviour.ChatRoom == behaviour) {
            session.chatRoomController.chatConnection.setModeForUser(user, mode, add);
        }
    }

    @Override
    public void deleteMessages(List<Long> ids) {
        // Behaviours other than ChannelChat and ChatRoom delete nothing.
        if (RoomChatBehaviour.ChannelChat == behaviour) {
            super.deleteMessages(ids);
            return;
        }
        // Room
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            session.chatRoomController.deleteMessages(ids);
            return;
        }
    }

    @Override
    public String getChannelName() {
        // The result becomes chatId in onCreate, so for ChatRoom it is the room name, or null when
        // neither saved state nor arguments carried one.
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            return roomName;
        } else if (RoomChatBehaviour.PrivateChat == behaviour) {
            return chatHost.getChannelName();
        }
        // Otherwise: global channelNick
        return session.channelId;
    }

    @Override
    public ChannelState getChannelSettings() {
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            return session.chatRoomController.chatConnection.channelState;
        }
        // Private chats get a fresh state object on every call, always marked ready with webchat
        // enabled.
        if (RoomChatBehaviour.PrivateChat == behaviour){
            ChannelState channelState = new ChannelState();
            channelState.isReady = true;
            channelState.webchatEnabled = true;
            return channelState;
        }

        return session.channelState;
    }

    @Override
    public void sendRaw(String method, String args) {
        // Both branches pass method and args through unchanged; only the kick target differs.
        if (RoomChatBehaviour.ChannelChat == behaviour) {
            chatHost.kickUser(method, args);
        } else if (RoomChatBehaviour.ChatRoom == behaviour) {
            session.chatRoomController.chatConnection.client.requestKick(method, args);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over arguments when it contains the key; otherwise roomName stays null
        // if there are no arguments.
        if (null != savedInstanceState && savedInstanceState.containsKey("room"))
            roomName = savedInstanceState.getString("room", null);
        else {
            Bundle args = getArguments();
            if (null != args)
                roomName = args.getString("room", null);
        }

        // Defaults to ChannelChat when neither saved state nor arguments carry a behaviour.
        behaviour = RoomChatBehaviour.ChannelChat;
        if (null != savedInstanceState && savedInstanceState.containsKey("behaviour"))
            behaviour = savedInstanceState.getInt("behaviour", RoomChatBehaviour.ChannelChat);
        else {
            Bundle args = getArguments();
            if (null != args)
                behaviour = args.getInt("behaviour", RoomChatBehaviour.ChannelChat);
        }
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            roomMode = true;
        }

        // behaviour and roomName are set before this call, and chatId is derived from them after
        // it.
        super.onCreate(savedInstanceState);
        chatId = getChannelName();

        if (AppContext.debugEnabled) Log.d("RoomChatFragment", "RoomChatFragment: " + chatId);

        // Reset the daily message count and the weekly transmission count
        session.roomCache.checkResetCount(chatId);


        // Binds the shared controller to this room and makes this fragment its listener;
        // onDestroyView calls exitRoom with the same chatId.
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            ChatRoomController controller = session.chatRoomController;
            controller.setRoom(chatId);
            controller.chatListener = this;
            setReady(false);
        }
    }

    @Override
    public void setOpen(boolean open) {
        // Starts false, so if reading the room cache throws, the chat is opened as closed whatever
        // open says.
        boolean canSend = false;
        try {
            canSend = !session.roomCache.attachmentsDisabled;
        } catch (Exception ignored) {
        }
        super.setOpen(open && canSend);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // The limit panel shown by setChatInputVisible hides the send panel; pressing its button
        // swaps back to the send panel and allows replying.
        limitedMessagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limitedMessagesView.setVisibility(View.GONE);
                moderatedPanel.setVisibility(View.GONE);
                sendPanel.setVisibility(View.VISIBLE);
                canReply = true;
            }
        });
        chatHost.refreshMessages();
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (AppContext.debugEnabled) Log.d("RoomChatFragment", "onDestroy");
        // Undoes the setRoom done in onCreate for chat-room mode.
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            ChatRoomController controller = session.chatRoomController;
            controller.exitRoom(chatId);
        }
    }

    @Override
    public void sendLocalFile(String message, boolean logMessage) {
        // The count is bumped after the base send, then the input visibility is recomputed so the
        // daily-limit counter and lock reflect the new message.
        super.sendLocalFile(message, logMessage);
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
    }

    @Override
    public void sendContact(String message) {
        super.sendContact(message);
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
    }

    @Override
    public void close() {
        RoomChatListener l;
        // Only chat-room mode reacts; the call goes to the owning list fragment to close the room.
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            l = listener;
            if (null != l)
                ((ClassesListFragment) l).closeChatRoom();
        }
    }

    @Override
    public void sendDocumentFile(String message) {
        super.sendDocumentFile(message);
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
    }

    @Override
    public void sendImageFile(String id, String message) {
        super.sendImageFile(id, message);
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
    }

    @Override
    public void enqueueMessage(ChatMessage message) {
        // The message is stamped as sent by the current user, with sourceId and timestamp both set
        // to the same server time, and added to history before it is sent.
        message.sender = session.getUserName();
        message.direction = 1;
        message.sourceId = message.timestamp = AppContext.instance.getServerTime();
        message.status = 2;
        addToHistory(message);
        // For behaviours not listed here the message stays in history only and is never sent.
        if (RoomChatBehaviour.ChannelChat == behaviour || RoomChatBehaviour.PrivateChat == behaviour) {
            session.sendMessage(message, false);
        } else if (RoomChatBehaviour.ChatRoom == behaviour) {
            session.chatRoomController.sendChatMessage(message, false);
        }
    }

    @Override
    public boolean sendTextMessage() {
        // The base result is returned unchanged, even though the count is bumped whether or not
        // the send succeeded.
        boolean ret = super.sendTextMessage();
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
        // getRoom may return null here; a missing room is treated as not an operator.
        ChannelInfo room = session.roomCache.getRoom(this.chatId);
        if(null == room || !room.operator){
            this.clearSelection();
        }
        return ret;
    }

    @Override
    public void sendProductMessage(String id, String image, String message, String price) {
        super.sendProductMessage(id, image, message, price);
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
    }

    @Override
    public void sendVideoFile(String file, String path) {
        super.sendVideoFile(file, path);
        session.roomCache.incrementSentCount(chatId);
        setChatInputVisible(true);
    }

    @Override
    public void updateToolbarButtons() {
        super.updateToolbarButtons();

        // With nothing selected, or no cached room for chatId, the base class's toolbar is left as
        // it is.
        if (0 == selectedMessages.size())
            return;

        ChannelInfo channel = session.roomCache.getRoom(chatId);
        if (null == channel)
            return;

        admButton.setVisibility(View.GONE);

        // Operators get delete and admin buttons except in private chat; the branches below may
        // add delete again for the user's own messages.
        if (channel.operator && RoomChatBehaviour.PrivateChat != behaviour) {
            deleteButton.setVisibility(View.VISIBLE);
            admButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // With several messages selected, most actions are hidden and copy stays only if every
        // message has mediaType 0 or 8. For example, one outgoing message of type 0 plus one
        // incoming of type 8, for a non-operator, shows copy but not delete.
        if (selectedMessages.size() > 1) {
            boolean imageOnly = true;
            boolean myOwnMessages = true;
            infoButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            admButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);

            for (ChatMessage msg : selectedMessages) {
                if (0 != msg.mediaType &&
                        8 != msg.mediaType
                ) {
                    imageOnly = false;
                }

                if (!msg.isOutgoing()) {
                    myOwnMessages = false;
                }
            }

            if (imageOnly)
                copyButton.setVisibility(View.VISIBLE);

            if ((myOwnMessages || channel.operator) && RoomChatBehaviour.PrivateChat != behaviour) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            infoButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);

            // A single selection compares the ordinal of the mapped NotificationMediaType, not the
            // raw mediaType code, against 0 and 8.
            int type = 0;
            if (null != selectedMessages.get(0))
                type = selectedMessages.get(0).mediaType;

            if ((selectedMessages.get(0).isOutgoing() || channel.operator) && RoomChatBehaviour.PrivateChat != behaviour) {
                deleteButton.setVisibility(View.VISIBLE);
            }

            int ordinal = NotificationMediaType.fromCode(type).ordinal();
            if (0 == ordinal || 8 == ordinal)
                copyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setChatInputVisible(boolean show) {
        AppLog.log("RoomChatFragment", "setChatInputVisibility: " + show + ", muted: " + chatLockedByAdmin);
        // Default text for the locked panel; only the daily-limit branch replaces it, so a locked
        // panel reached with show false keeps this text.
        String message = getString(R.string.chat_locked_by_admin);
            // Nothing happens until the view exists; any exception below is printed and leaves the
            // panels as they were at that point.
            if (null != sendPanel) {
                try {
                    if (limitedMessagesView != null) limitedMessagesView.setVisibility(View.GONE);
                    AppLog.log("RoomChatFragment", "setChatInputVisibility: "+ chatId);
                    ChannelInfo info = session.roomCache.getRoom(chatId);
                    if (null == info) {
                        AppLog.log("RoomChatFragment", "setChatInputVisibility: class == null");
                    }
                    else{
                        AppLog.log("RoomChatFragment", "setChatInputVisibility: isOp: "+info.operator);
                    }
                    // Operators bypass both the admin lock and the daily limit.
                    if (null != info && info.operator) {
                        // By admin
                        // Show regardless admin has locked sending in chat
                        super.setChatInputVisible(show);
                    }
                    else if (chatLockedByAdmin){
                        super.setChatInputVisible(false);
                        canReply = show;
                        return;
                    }
                    else {
                        // messagesPerDay below zero means no limit and zero means history only; a
                        // positive value caps messages per day.
                        int numberMessages = session.roomCache.messagesPerDay;
                        if (numberMessages < 0)
                            // No limit
                            super.setChatInputVisible(show);
                        else if (numberMessages == 0) {
                            // Only show history
                            super.setChatInputVisible(false);
                            canReply = show;
                        }
                        else {
                            // Get number of messages sent to the channel today
                            canReply = show;
                            // Example: with a limit of 3 and 2 already sent, the button reads
                            // "(3/3)"; after one more send the count is 3, so 3 < 3 fails and the
                            // moderated panel shows the message-count text.
                            int msgCount = ChatDatabase.instance.getSentMessagesCount(chatId);
                            AppLog.log("ROOMCHATLOG", "getSentMessagesCountToChannel: " + chatId + " - " + msgCount);
                            if (show) {
                                if (msgCount < numberMessages) {
                                    show = true;
                                } else {
                                    show = false;
                                    message = getString(R.string.chat_locked_by_message_count);
                                }
                            }
                            // Even when sending is allowed, the send panel is hidden behind the
                            // limit button; its click handler from onCreateView reveals the panel.
                            if (show) {
                                sendPanel.setVisibility(View.GONE);
                                moderatedPanel.setVisibility(View.GONE);
                                limitedMessagesView.setVisibility(View.VISIBLE);
                                limitedMessagesButton.setText("Enviar mensagem (" + (msgCount + 1) + "/" + numberMessages + ")");
                            } else {
                                sendPanel.setVisibility(View.GONE);
                                limitedMessagesView.setVisibility(View.GONE);
                                moderatedPanel.setVisibility(View.VISIBLE);
                                moderatedText.setText(message);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

    }

    @Override
    public void sendPendingMessage() {
        // Both branches call the base implementation; behaviours outside the three listed send
        // nothing.
        if (RoomChatBehaviour.ChannelChat == behaviour ||
                RoomChatBehaviour.PrivateChat == behaviour) {
            super.sendPendingMessage();
            return;
        }
        // Room
        if (RoomChatBehaviour.ChatRoom == behaviour) {
            super.sendPendingMessage();
        }
    }

    @Override
    public void banUser(String nick) {
        // Private chats ban no one; rooms ban through the room connection using roomName.
        if (RoomChatBehaviour.ChannelChat == behaviour) {
            session.banUser(nick);
        } else if (RoomChatBehaviour.ChatRoom == behaviour) {
            session.chatRoomController.chatConnection.banUser(roomName, nick);
        }
    }

    @Override
    public void loadMessagesBefore(long messageId) {
        // Channel and private chats page through the session using chatId and channelPath; rooms
        // page through the controller by message id alone.
        if (RoomChatBehaviour.ChannelChat == behaviour || RoomChatBehaviour.PrivateChat == behaviour) {
            session.requestMessagesBefore(chatId, messageId, channelPath);
            return;
        } else if (RoomChatBehaviour.ChatRoom == behaviour) {
            session.chatRoomController.loadHistory(messageId);
        }
    }
}
