/*
 * Turns the byte counts of the request body into whole percents. Each changed value is posted
 * through appContext.mediaHandler to every non-null controller listener.
 */
package app.core.lib.chat;

import app.channel.model.MediaUploadItem;
import app.chat.AppContext;
import app.chat.ControllerListener;
import app.media.ProgressRequestBody;

/** Tells the listeners how far an upload got, in percent, on the main thread. */
public class UploadProgressCallback implements ProgressRequestBody.ProgressListener {
    public final AppContext appContext;
    public final MediaUploadItem item;
    /**
     * Starts at -1, so the first report, even 0 %, is always posted.
     */
    public int lastPercent = -1;

    public UploadProgressCallback(AppContext appContext, MediaUploadItem item) {
        this.appContext = appContext;
        this.item = item;
    }

    @Override
    public void onProgress(long bytesWritten, long contentLength) {
        // The long multiplication before the cast avoids int overflow on large files. For example,
        // 512 of 2048 bytes gives 25, and an unknown length of 0 or less gives 0.
        final int percent = contentLength > 0 ? (int) (bytesWritten * 100 / contentLength) : 0;
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        appContext.mediaHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ControllerListener listener : appContext.controllerListeners) {
                    if (listener != null) {
                        listener.onUploadState(item, percent);
                    }
                }
            }
        });
    }
}
