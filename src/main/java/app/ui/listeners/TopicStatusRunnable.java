/*
 * Matches the topic icon to a status reply. A confirmed subscription saves the channel key and
 * tints the icon with the accent colour; any other answer tints it white.
 */
package app.ui.listeners;

import app.chat.AppContext;
import tv.ip.school.box.R;

public class TopicStatusRunnable implements Runnable {
    
    public final TopicStatusCallback callback;
    public final Object json;
    
    public TopicStatusRunnable(TopicStatusCallback callback, Object json) {
        this.callback = callback;
        this.json = json;
    }
    
    @Override
    public void run() {
        // The negative branch only resets the icon; unlike the unsubscribe path, it does not
        // remove the key from the saved topics.
        if (callback.activity.appContext.confirmSubscription(json, callback.channelKey)) {
            callback.activity.appContext.settings.addSnsTopic(callback.channelKey);
            callback.activity.topicIcon.setColorFilter(
                    AppContext.resolveColor(callback.activity, R.color.accentColor)
            );
        }
        else {
            callback.activity.topicIcon.setColorFilter(
                    AppContext.resolveColor(callback.activity, R.color.white)
            );
        }
    }
}
