/*
 * Posts TopicStatusRunnable, with the reply and the channel key that was queried, to the
 * activity's UI thread; it overrides no error method.
 */
package app.ui.listeners;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.media.Notification.NotificationType;

public class TopicStatusCallback extends JsonResponseCallback {
    public final BaseActivity activity;
    public final String channelKey;
    
    public TopicStatusCallback(BaseActivity activity, String channelKey) {
        this.activity = activity;
        this.channelKey = channelKey;
    }
    
    @Override
    public void onResponseSuccess(Object json, NotificationType type) throws JSONException {
        activity.runOnUiThread(new TopicStatusRunnable(this, json));
    }
}
