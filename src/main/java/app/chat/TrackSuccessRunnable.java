/*
 * Runs on the main thread after a track download is saved. It calls onMessageDownloaded on each
 * non-null listener while holding the listener collection's lock, and then finishes the pending
 * web message. For a message from a notification whose chat isActiveChat reports as active, it
 * asks the chat screen to refresh. Each later step sits in its own try block, so an exception in
 * one does not stop the next.
 */
package app.chat;

import app.channel.model.BaseChat;
import app.channel.model.ChannelListener;
import app.channel.model.ChatMessage;
import chat.fragment.ChannelChatFragment;

public class TrackSuccessRunnable implements Runnable
{
    public final TrackDownloadCallback callback;

    public TrackSuccessRunnable(TrackDownloadCallback callback)
    {
        this.callback = callback;
    }

    public void run()
    {
        synchronized(callback.appContext.controllerListeners)
        {
            if(callback.appContext.controllerListeners != null && !callback.appContext.controllerListeners.isEmpty())
            {
                for(ControllerListener listener : callback.appContext.controllerListeners)
                {
                    if(listener != null) listener.onMessageDownloaded(callback.message);
                }
            }
        }

        try
        {
            if(callback.appContext.webChatController != null)
            {
                callback.appContext.webChatController.finishPendingMessage(callback.message);
            }
        }
        catch(Exception e)
        {
        }

        try
        {
            if(callback.message.fromNotification && callback.appContext.chatRoomController != null)
            {
                if(callback.appContext.isActiveChat(callback.message.targetUser))
                {
                    ChatRoomController controller = callback.appContext.chatRoomController;
                    ChatMessage message = callback.message;
                    BaseChat activeChat = controller.activeChat;

                    // refresh the open chat screen when the message belongs to it
                    if(activeChat != null)
                    {
                        String activeName = activeChat.name;

                        // The names are compared case-insensitively. For example, an active chat
                        // named "Alice" matches a targetUser of "alice" and triggers the refresh,
                        // while "Bob" does not.
                        if(activeName != null && message != null && message.targetUser != null
                                && activeName.equalsIgnoreCase(message.targetUser))
                        {
                            ChannelListener chatListener = controller.chatListener;

                            if(chatListener != null)
                            {
                                ((ChannelChatFragment) chatListener).scheduleNotify();
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
        }
    }
}
