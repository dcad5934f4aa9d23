/*
 * Finishes a subscribe on the UI thread. If the app context confirms that the response covers the
 * channel key, it tints the topic icon with the accent colour and adds the key to the saved SNS
 * topics.
 */
package app.ui.listeners;

import app.chat.AppContext;
import tv.ip.school.box.R;

public class SubscribeTopicSuccessRunnable implements Runnable {

    public final SubscribeTopicCallback callback;
    public final Object response;

    public SubscribeTopicSuccessRunnable(SubscribeTopicCallback callback, Object response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        // If the response is not confirmed, nothing changes and the icon keeps its current tint.
        if (callback.toggleListener.activity.appContext.confirmSubscription(
                response,
                callback.channelKey
        )) {
            
            final BaseActivity activity = callback.toggleListener.activity;
            activity.topicIcon.setColorFilter(
                    AppContext.resolveColor(activity, R.color.accentColor)
            );
            callback.toggleListener.activity.appContext.settings.addSnsTopic(
                    callback.channelKey
            );
        }
    }
}
