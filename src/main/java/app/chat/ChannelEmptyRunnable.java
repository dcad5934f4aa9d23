/*
 * Runs on the main thread for a first channel page with no channels and reports it to the
 * request's listener as onFailed.
 */
package app.chat;

public class ChannelEmptyRunnable implements Runnable
{
    public final ChannelListCallback callback;

    public ChannelEmptyRunnable(ChannelListCallback callback)
    {
        this.callback = callback;
    }

    public void run()
    {
        callback.request.listener.onFailed();
    }
}
