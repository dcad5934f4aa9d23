/*
 * Callback for the SNS subscribe request sent by TopicToggleClickListener. On success it posts
 * SubscribeTopicSuccessRunnable, with the raw response and channel key, to the activity's UI
 * thread. It overrides no error method.
 */
package app.ui.listeners;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.media.Notification.NotificationType;

public class SubscribeTopicCallback extends JsonResponseCallback {

    public final TopicToggleClickListener toggleListener;
    public final String channelKey;

    public SubscribeTopicCallback(
            TopicToggleClickListener toggleListener,
            String channelKey
    ) {
        this.toggleListener = toggleListener;
        this.channelKey = channelKey;
    }

    @Override
    public void onResponseSuccess(Object response, NotificationType type) throws JSONException {
        toggleListener.activity.runOnUiThread(
                new SubscribeTopicSuccessRunnable(this, response)
        );
    }
}
