/*
 * Each listener gets onMessageFailed under the collection's lock. After that, the web and
 * chat-room steps each run in separate try blocks that swallow exceptions, so a throw from
 * failPendingMessage cannot stop markMessageRead. Messages from a notification are marked read
 * only when isActiveChat accepts their targetUser. The body is the same as TrackErrorRunnable's;
 * only the trigger differs, a failed call or write rather than a non-200 status.
 */
package app.chat;

/**
 * Posted when the download call itself fails; listeners see it as a failed message and its
 * pending web message is failed.
 */
public class TrackFailureRunnable implements Runnable
{
    public final TrackDownloadCallback callback;

    public TrackFailureRunnable(TrackDownloadCallback callback)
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
