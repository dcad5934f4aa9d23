/*
 * Runnable that reads the featured_id stored for the entry's channel in my_channel. It resets the
 * channel through AppContext when nothing is stored or the stored value differs from the entry's
 * featuredId, ignoring case. It then saves the entry's value, updating the row or inserting a new
 * one. The read and the write each hold the database object's lock, the same one
 * ChannelEntry.isFresh takes.
 */
package app.channel.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.AppContext;
import app.database.ChatDatabase;

public class FeaturedUpdateTask implements Runnable {

    public final ChannelEntry entry;

    public FeaturedUpdateTask(ChannelEntry entryCopy) {

        entry = entryCopy;
    }

    @Override
    public void run() {

        ChatDatabase database = ChatDatabase.instance;
        String channelName = entry.channelName;

        String featuredId = null;

        synchronized (database) {

            // With a null channel name nothing is read, so featuredId stays null, resetChannel is
            // still called with null, and the write below is skipped.
            if (channelName != null) {
                String query = String.format("SELECT %s FROM %s WHERE %s = ?", "featured_id", "my_channel", "channel");

                SQLiteDatabase db = database.getReadableDatabase();

                Cursor cursor = null;
                try {

                    cursor = db.rawQuery(query, new String[]{channelName});

                    if (cursor != null) {

                        cursor.moveToFirst();
                    }

                    if (cursor != null && cursor.getCount() > 0) {
                        int idx = cursor.getColumnIndex("featured_id");

                        // A stored SQL NULL comes back as null here, so it also triggers a reset.
                        featuredId = cursor.getString(idx);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // For example, a stored "A1" and an entry value of "a1" match and keep the channel, while
        // a stored "A1" and "B2" reset it.
        if (featuredId == null || !featuredId.equalsIgnoreCase(entry.featuredId)) {

            AppContext.resetChannel(entry.channelName);
        }

        ChatDatabase writer = ChatDatabase.instance;

        if (writer != null) {
            String name = entry.channelName;
            String newFeaturedId = entry.featuredId;

            synchronized (writer) {

                if (name != null) {
                    boolean exists = writer.hasChannel(name);

                    SQLiteDatabase db = writer.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put("featured_id", newFeaturedId);

                    // update the existing row, otherwise insert a new one
                    if (exists) {
                        db.update("my_channel", values, "channel=?", new String[]{name});
                    } else {
                        values.put("channel", name);
                        db.insert("my_channel", null, values);
                    }
                }
            }
        }
    }
}
