/*
 * OkHttp callback for a media upload that belongs to a pending ChatRequest. The body is read on
 * the callback thread, then handling moves to the main looper of the app context. On a successful
 * reply the server id and full URL are stored on the media, the local file may be moved into the
 * app media path, and the media joins pendingFiles before the request is sent through the
 * controller. A failed call is only logged when debugging is on, and the request is not sent.
 */
package app.chat.request;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.database.ChatDatabase;
import app.media.FileUtils;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCallback implements Callback {
    public final WebChatController handler;
    public final ChatMessage media;
    public final ChatRequest request;

    public UploadCallback(WebChatController handler, ChatMessage media, ChatRequest request) {
        this.handler = handler;
        this.media = media;
        this.request = request;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        if (AppContext.debugEnabled) Log.d("WEBCHATLOG", "onFailure: " + exception.getMessage());
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        // A body that cannot be read becomes "{}", which then fails on getString("id") and ends in
        // the JSONException handler without sending.
        String responseData;
        try {
            responseData = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            responseData = "{}";
        }
        // Only calls tagged as file uploads are handled, though the body has been consumed for
        // every tag.
        if (call.request().tag() == Notification.NotificationType.NOTIFICATION_UPLOAD_FILE) {
            final String responseBody = responseData;
            new Handler(AppContext.instance.context.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            String id = json.getString("id");
                            String url = json.getString("file_full_url");

                            media.setMediaOnlineUrl(url, true);
                            media.setFileId(id, true);

                            // The file is moved only when at most one private message refers to
                            // this path, so messages sharing the file keep a path that still
                            // exists; if renameTo fails the old mediaUri is kept.
                            int count = ChatDatabase.instance.countPrivateMessagesByMediaUri(media.mediaUri);
                            if (count <= 1) {
                                String name = FileUtils.getFileName(AppContext.instance.context, Uri.parse("file://" + media.mediaUri));
                                File oldFile = new File(media.mediaUri);
                                File newFile = new File(AppContext.instance.getMediaFilePath(media, name));
                                if (oldFile.renameTo(newFile)) {
                                    media.setMediaUri(newFile.getPath(), true);
                                }
                            }

                            media.setThumbUri(id, true);
                            request.pendingFiles.add(media);
                            handler.sendCommand(request);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
