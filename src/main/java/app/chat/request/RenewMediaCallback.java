/*
 * Handles the reply to a file metadata request for a media message that is about to be sent with a
 * ChatRequest. On a successful reply for an unexpired file it stores the server id and full URL on
 * the media, queues it in the request's pendingFiles and sends the request through the controller.
 * On an error reply or an expired file it falls back to WebChatController.uploadMedia with the
 * same handler, media and request.
 */
package app.chat.request;

import android.util.Log;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewMediaCallback extends JsonResponseCallback {
    public final WebChatController handler;
    public final ChatMessage media;
    public final ChatRequest request;

    public RenewMediaCallback(WebChatController handler, ChatMessage media, ChatRequest request) {
        this.handler = handler;
        this.media = media;
        this.request = request;
    }

    @Override
    public void onRequestError(RequestException exception, Object response, Notification.NotificationType tag) {
        if (AppContext.debugEnabled) Log.d("WEBCHATLOG", "onError: sendRenewMediaResponse");
        WebChatController.uploadMedia(handler, media, request);
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType tag) throws JSONException {
        if (AppContext.debugEnabled) Log.d("WEBCHATLOG", "onSuccess: sendRenewMediaResponse");

        final JSONObject json = (JSONObject)response;
        // Replies with another tag, or whose body is not a JSON object, are ignored, so neither a
        // send nor an upload happens; a missing body makes get throw JSONException out of this
        // method.
        if (tag == Notification.NotificationType.NOTIFICATION_GET_FILE_META && json.get("body").getClass() == JSONObject.class) {
            JSONObject body = json.getJSONObject("body");

            final String fileId = body.optString("id", "");
            String fileUrl = body.optString("file_full_url", "");
            final boolean expired = body.optBoolean("expired", false);
            if (!expired) {
                media.setMediaOnlineUrl(fileUrl, true);
                media.setFileId(fileId, true);
                request.pendingFiles.add(media);
                handler.sendCommand(request);
            } else {
                WebChatController.uploadMedia(handler, media, request);
            }
        }
    }
}
