/*
 * Runs on the main thread when a track download gets a status other than 200. It first calls
 * onMessageFailed on each non-null listener while holding the listener collection's lock. It then
 * fails the pending web message and, for a notification message whose chat is active, marks the
 * message read. The last two steps each sit in their own try block, so an exception from the web
 * controller does not stop the read marking.
 */
package app.chat;

public class TrackErrorRunnable implements Runnable
{
    public final TrackDownloadCallback callback;

    public TrackErrorRunnable(TrackDownloadCallback callback)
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
                    if(listener != null) listener.onMessageFailed(callback.message);
                }
            }
        }

        try
        {
            if(callback.appContext.webChatController != null)
            {
                callback.appContext.webChatController.failPendingMessage(callback.message);
            }
        }
        catch(Exception e)
        {
        }

        try
        {
            // Only messages from a notification are marked read, and only when isActiveChat
            // reports their targetUser's chat as active.
            if(callback.message.fromNotification && callback.appContext.chatRoomController != null)
            {
                if(callback.appContext.isActiveChat(callback.message.targetUser))
                {
                    callback.appContext.chatRoomController.markMessageRead(callback.message);
                }
            }
        }
        catch(Exception e)
        {
        }
    }
}
