/*
 * Downloads the media of a ChatMessage through OkHttp and reports the outcome on the main thread
 * with one of three runnables. A 200 response is written to the path from getMediaFilePath and
 * then posts TrackSuccessRunnable. Any other status posts TrackErrorRunnable. A failed call, or an
 * IOException while writing, posts TrackFailureRunnable. On every path the message's sequence is
 * first removed from AppContext.pendingDownloads, so the main-thread handlers run after the
 * download has left the pending set.
 */
package app.chat;

import android.os.Handler;

import app.channel.model.ChatMessage;
import app.database.ChatDatabase;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.RealBufferedSink;
import okio.Sink;

public class TrackDownloadCallback implements Callback
{
    public final AppContext appContext;
    public final ChatMessage message;

    public TrackDownloadCallback(AppContext appContext , ChatMessage message)
    {
        this.appContext = appContext;
        this.message = message;
    }

    /**
     * Reached from OkHttp and also from the write-error path in onResponse. In both cases it
     * clears the pending entry and then posts the failure runnable.
     */
    public void onFailure(Call call , IOException ex)
    {
        if(appContext.pendingDownloads.contains(Long.valueOf(this.message.sequence)))
        {
            appContext.pendingDownloads.remove(this.message.sequence);
        }

        new Handler(appContext.context.getMainLooper()).post(new TrackFailureRunnable(this));
    }

    public void onResponse(Call call , Response response)
            throws IOException
    {
        if(response.code() == 200)
        {
            // An absent header leaves fileId null, which skips the database file-id update.
            message.fileId = response.headers().get("x-amz-meta-id");

            String filePath = appContext.getMediaFilePath(message ,
                                                          response.headers().get("Content-Type"));

            File downloadFile = new File(filePath);
            BufferedSink bufferedSink = null;
            try
            {
                Sink fileSink = Okio.sink(downloadFile);
                bufferedSink = new RealBufferedSink(fileSink);
                bufferedSink.writeAll(response.body().source());

                bufferedSink.flush();
                bufferedSink.close();
            }
            catch(IOException ex)
            {
                // The sink is null if Okio.sink itself threw. A close that fails here is ignored
                // so that the failure is still reported below.
                if(bufferedSink != null)
                {
                    try
                    {
                        bufferedSink.close();
                    }
                    catch(IOException ignored)
                    {
                    }
                }

                response.close();
                // The return after this keeps the success bookkeeping from running for a file that
                // was only partly written.
                onFailure(call , ex);
                return;
            }

            response.body().close();
            response.close();

            message.mediaDownloaded = true;
            // The file is closed before these fields are set, so the size below reflects the
            // complete file.
            message.setMediaUri(filePath , false);
            message.mediaSize = (int) downloadFile.length();

            // media type 5 keeps the file name as the message text
            if(message.mediaType == 5)
            {
                message.message = downloadFile.getName();
            }

            // Messages from a notification are kept only in memory here. Other messages get their
            // path, size and, for type 5, the file name stored in ChatDatabase, followed by
            // onMediaSaved.
            if(!message.fromNotification)
            {
                ChatDatabase.instance.setMediaDownloaded(message.sequence,
                                                         downloadFile.getPath() ,
                                                         downloadFile.length());

                if(message.mediaType == 5)
                {
                    ChatDatabase.instance.setPrivateMessageText(message.sequence ,
                                                                downloadFile.getName());
                }

                appContext.onMediaSaved(downloadFile.getPath());
            }

            // This is stored whether or not the message came from a notification.
            if(message.fileId != null)
            {
                ChatDatabase.instance.setPrivateMessageFileId(message.sequence ,
                                                              message.fileId);
            }

            if(appContext.pendingDownloads.contains(Long.valueOf(this.message.sequence)))
            {
                appContext.pendingDownloads.remove(this.message.sequence);
            }

            // Posted after every field and database update, because TrackSuccessRunnable reads the
            // same message object.
            new Handler(appContext.context.getMainLooper()).post(new TrackSuccessRunnable(this));
        }
        else
        {
            if(appContext.pendingDownloads.contains(Long.valueOf(this.message.sequence)))
            {
                appContext.pendingDownloads.remove(this.message.sequence);
            }

            response.close();
            new Handler(appContext.context.getMainLooper()).post(new TrackErrorRunnable(this));
        }
    }
}
