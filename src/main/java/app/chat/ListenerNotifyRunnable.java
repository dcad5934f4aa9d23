/*
 * Passes the AppContext's current connected flag to every non-null registered ControllerListener
 * through onConnectionChanged. It holds the listener collection's monitor while iterating, so
 * registrations that lock the same object cannot change the collection during the loop. The value
 * sent is whatever connected holds when the runnable runs, not when it was posted.
 */
package app.chat;

public class ListenerNotifyRunnable implements Runnable
{
    public final AppContext manager;

    public ListenerNotifyRunnable(AppContext manager)
    {
        this.manager = manager;
    }

    @Override
    public void run()
    {
        synchronized(manager.controllerListeners)
        {
            if(manager.controllerListeners != null && !manager.controllerListeners.isEmpty())
            {
                for(ControllerListener listener : manager.controllerListeners)
                {
                    if(listener != null)
                        listener.onConnectionChanged(manager.connected);
                }
            }
        }
    }
}
