/*
 * Runs on the main thread after a failed or non-object channel-list reply and reports onFailed to
 * the request's listener.
 */
package app.chat;

public class ChannelErrorRunnable implements Runnable
{
    public final ChannelListCallback callback;

    public ChannelErrorRunnable(ChannelListCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.request.listener.onFailed();
    }
}
