/*
 * Applies a confirmed unsubscribe on the UI thread. It resets the topic icon to white, marks the
 * topic name as unsubscribed in the my_channel table, removes the channel key from the in-memory
 * SNS topics, and saves the remaining topics as a JSON array setting. If the app context does not
 * confirm the response, nothing changes.
 */
package app.ui.listeners;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.database.ChatDatabase;
import tv.ip.school.box.R;

public class UnsubscribeTopicSuccessRunnable implements Runnable {
    
    public final UnsubscribeTopicCallback callback;
    public final Object response;

    public UnsubscribeTopicSuccessRunnable(
            UnsubscribeTopicCallback callback,
            Object response
    ) {
        this.callback = callback;
        this.response = response;
    }
    
    @Override
    public void run() {
        if (callback.clickListener.toggleListener.activity.appContext.confirmSubscription(
                response,
                callback.clickListener.channelKey
        )) {
            
            final BaseActivity activity = callback.clickListener.toggleListener.activity;
            activity.topicIcon.setColorFilter(
                    AppContext.resolveColor(activity, R.color.white)
            );
            
            ChatDatabase dbAdapter = ChatDatabase.instance;
            String topic = callback.clickListener.topicName;
            // Locking the database adapter keeps the existence check and the write together, so
            // other code synchronized on the adapter cannot add the row in between.
            synchronized (dbAdapter) {
                // A null topic skips the table, but the topic list below is still updated.
                if (topic != null) {
                    boolean hasChannel = dbAdapter.hasChannel(topic);
                    SQLiteDatabase db = dbAdapter.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("unsubscribed", 1);
                    // An existing row gets unsubscribed=1 in place. Otherwise a new row is
                    // inserted with only the channel and the flag, for example channel="news",
                    // unsubscribed=1.
                    if (hasChannel) {
                        db.update("my_channel", cv, "channel=?", new String[]{topic});
                    }
                    else {
                        cv.put("channel", topic);
                        db.insert("my_channel", null, cv);
                    }
                }
            }
            
            AppSettings settings = callback.clickListener.toggleListener.activity
                    .appContext.settings;
            settings.snsTopics.remove(callback.clickListener.channelKey);
            // The whole remaining collection is rewritten; for example, topics a and b with a
            // removed are stored as ["b"].
            JSONArray snsTopics = new JSONArray();
            for (String snsTopic : settings.snsTopics) {
                snsTopics.put(snsTopic);
            }
            // The saved setting replaces the previous list, so after a restart it matches the
            // in-memory topics.
            ChatDatabase.instance.setStringSetting(
                    "sns_topics_key",
                    snsTopics.toString()
            );
        }
    }
}
