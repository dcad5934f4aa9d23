/*
 * Saves the media of a Notification to disk when OkHttp delivers a 200 response. The file path
 * comes from AppContext.getMediaFilePath, built from a ChatMessage of the notification and the
 * response Content-Type. After writing, the code copies the path, size and file id onto the
 * notification, updates ChatDatabase, and posts DownloadFinishedRunnable to the main thread. The
 * notification object is shared with that runnable and so must be fully set before the post.
 */
package app.chat;

import android.os.Handler;

import app.channel.model.ChatMessage;
import app.database.ChatDatabase;
import app.media.Notification;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.RealBufferedSink;
import okio.Sink;

public class MediaDownloadCallback implements Callback
{
    public final AppContext appContext;
    public final Notification notification;

    public MediaDownloadCallback(AppContext appContext, Notification notification)
    {
        this.appContext = appContext;
        this.notification = notification;
    }

    /**
     * A failed call leaves the notification unchanged and posts nothing, so AppContext gets no
     * download callback.
     */
    @Override
    public void onFailure(Call call , IOException ex)
    {
    }

    @Override
    public void onResponse(Call call , Response response) throws IOException
    {
        if(response.code() == 200)
        {
            Sink fileSink = null;
            BufferedSink bufferedSink = null;

            // Headers.get returns null when the header is absent, which leaves fileId null and
            // skips the database file-id update below.
            notification.fileId = response.headers().get("x-amz-meta-id");

            String filePath = appContext.getMediaFilePath(new ChatMessage(notification) , response.headers().get("Content-Type"));
            File downloadFile = new File(filePath);
            fileSink = Okio.sink(downloadFile);
            bufferedSink = new RealBufferedSink(fileSink);
            // writeAll streams the whole response body into the file. The sink is flushed and
            // closed before the file length is read below, so the length includes every byte
            // written.
            bufferedSink.writeAll(response.body().source());

            bufferedSink.flush();
            bufferedSink.close();

            response.body().close();
            response.close();

            notification.mediaDownloaded = true;
            notification.mediaUri = filePath;
            // The int cast keeps the exact length only up to Integer.MAX_VALUE bytes.
            notification.fileSize = (int) downloadFile.length();

            if(notification.mediaType == Notification.NotificationMediaType.NOTIFICATION_MEDIA_DOCUMENT)
                notification.name = downloadFile.getName();

            // The database path and size are recorded, and onMediaSaved is called, only when the
            // notification has no fileUrl. With a non-empty fileUrl, only the file id may be
            // stored.
            if(notification.fileUrl == null || notification.fileUrl.isEmpty())
            {
                ChatDatabase.instance.setMediaDownloaded(notification.id , downloadFile.getPath() , downloadFile.length());
                appContext.onMediaSaved(downloadFile.getPath());
            }

            if(notification.fileId != null)
                ChatDatabase.instance.setPrivateMessageFileId(notification.id , notification.fileId);

            // Posted last so the main thread sees the notification with every field already set.
            new Handler(appContext.context.getMainLooper()).post(new DownloadFinishedRunnable(this));

        }
        else
        {
            // Any status other than 200 only closes the response: nothing is saved and nothing is
            // posted.
            response.close();
        }
    }
}
