/*
 * Callback for the SNS unsubscribe request sent by UnsubscribeTopicClickListener. On success it
 * posts UnsubscribeTopicSuccessRunnable, with the response, to the activity's UI thread. It
 * overrides no error method.
 */
package app.ui.listeners;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.media.Notification.NotificationType;

public class UnsubscribeTopicCallback extends JsonResponseCallback {
    public final UnsubscribeTopicClickListener clickListener;

    public UnsubscribeTopicCallback(UnsubscribeTopicClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResponseSuccess(
            Object response,
            NotificationType type
    ) throws JSONException {
        clickListener.toggleListener.activity.runOnUiThread(
                new UnsubscribeTopicSuccessRunnable(this, response)
        );
    }
}
