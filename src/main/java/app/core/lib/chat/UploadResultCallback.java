/*
 * OkHttp calls either onFailure or onResponse. Both reduce the outcome to a file id or an error
 * text and pass it to finish, which makes every state change on the main looper.
 */
package app.core.lib.chat;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import app.channel.model.MediaUploadItem;
import app.chat.AppContext;
import app.core.lib.cloud.UploadResponseHandler;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Result of a media-library upload (POST /device/{id}/file): marks the item, ends the upload count
 * (and the wake lock with the last one) and hands the file id on, on the main thread.
 */
public class UploadResultCallback implements Callback {
    public final AppContext appContext;
    public final UploadResponseHandler handler;
    public final MediaUploadItem item;

    public UploadResultCallback(AppContext appContext, UploadResponseHandler handler, MediaUploadItem item) {
        this.appContext = appContext;
        this.handler = handler;
        this.item = item;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        finish(null, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String id = null;
        // Stays the error when the status is not successful, e.g. "upload failed: 500", and also
        // when a successful answer carries no id.
        String error = "upload failed: " + response.code();
        try {
            if (response.isSuccessful()) {
                JSONObject json = new JSONObject(response.body().string());
                // The id may sit in a nested "body" object or at the top level; the nested object
                // is used when present.
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    json = body;
                }
                // Tries "id" first, then "file_id". With neither, the id stays null and the upload
                // counts as failed.
                id = json.optString("id", json.optString("file_id", null));
            }
        } catch (Exception e) {
            // A read or parse failure replaces the status text with the exception's message.
            error = e.getMessage();
        } finally {
            // Closes the response on every path, including parse errors.
            response.close();
        }
        finish(id, error);
    }

    public void finish(final String fileId, final String error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Done on the main looper, the same thread as the item and handler updates below.
                appContext.activeUploads--;
                // Released only with the last upload and only while still held, so an already
                // released lock is not released twice.
                if (appContext.activeUploads <= 0 && appContext.wakeLock != null && appContext.wakeLock.isHeld()) {
                    appContext.wakeLock.release();
                }
                // A null id always means failure, even after a 2xx status.
                if (fileId != null) {
                    item.state = MediaUploadItem.UploadState.UPLOAD_COMPLETED;
                    item.remoteId = fileId;
                    handler.onUploaded(fileId);
                } else {
                    item.state = MediaUploadItem.UploadState.UPLOAD_FAILED;
                    handler.onFailed(error);
                }
            }
        });
    }
}
