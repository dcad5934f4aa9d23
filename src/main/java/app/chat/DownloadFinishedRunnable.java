/*
 * Runs on the main thread after MediaDownloadCallback has saved a file and filled in its
 * notification, and then tells AppContext that the media was downloaded.
 */
package app.chat;

public class DownloadFinishedRunnable implements Runnable
{
    public final MediaDownloadCallback callback;

    public DownloadFinishedRunnable(MediaDownloadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.appContext.onMediaDownloaded(callback.notification);
    }
}
