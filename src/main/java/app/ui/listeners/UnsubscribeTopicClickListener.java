/*
 * Yes-button handler of the unsubscribe dialog. It dismisses the dialog first. If the services
 * controller has a device id and a password, it posts a JSON body listing the channel key to the
 * SNS unsubscribe path, with UnsubscribeTopicCallback as the callback. Otherwise it reports
 * cancellation through the services controller's callback.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.ApiClient;
import app.chat.ServicesController;
import app.media.Notification;

public class UnsubscribeTopicClickListener implements DialogInterface.OnClickListener {

    public final TopicToggleClickListener toggleListener;
    public final String channelKey;
    public final String topicName;

    public UnsubscribeTopicClickListener(
            TopicToggleClickListener toggleListener,
            String channelKey,
            String topicName
    ) {
        this.toggleListener = toggleListener;
        this.channelKey = channelKey;
        this.topicName = topicName;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
        ServicesController services = toggleListener.activity.appContext.servicesController;
        UnsubscribeTopicCallback callback = new UnsubscribeTopicCallback(this);
        // Both values must be non-null; if either is null, no request is built and the callback
        // created above is never used.
        if (services.deviceId != null && services.password != null) {
            // The mas_token query parameter is filled from the client version field.
            String url = new StringBuilder("/sns/topic/unsubscribe?mas_token=")
                    .append(services.clientVersion)
                    .toString();
            JSONObject body = new JSONObject();
            JSONArray topics = new JSONArray();
            try {
                // The body becomes {"topics":[channelKey]} and holds only this one key.
                topics.put(channelKey);
                body.put("topics", topics);
                if (AppContext.debugEnabled) {
                    Log.d("FIREBASELOG", "unsubscribeSnsTopic: " + body.toString());
                }
                // The first argument is null, and the body is sent with the API client's JSON
                // media type.
                services.sendRequest(
                        null,
                        url,
                        okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()),
                        Notification.NotificationType.NOTIFICATION_REQUEST_SNS,
                        callback
                );
            }
            catch (JSONException e) {
                // A JSON failure only prints the stack trace, so neither a request nor a cancel
                // signal is sent.
                e.printStackTrace();
            }
        }
        else {
            // Services are not ready to send requests
            services.callback.onCancelled();
        }
    }
}
