/*
 * Channel list model whose freshness check compares its lastTimestamp with the last_ts stored for
 * the channel in the my_channel table. When no stored value is found, it falls back to a six-hour
 * window of server time. Sorting only moves entries of kind 3 ahead of the others, and equality
 * rests on uid alone.
 */
package app.channel.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.TimeUnit;

import app.chat.AppContext;
import app.database.ChatDatabase;

public class ChannelEntry implements Comparable {

    public int uid;

    public int kind;

    public int sequence;

    public String channelName;

    public String displayName;

    public String baseName;

    public String topic;

    public int flags;

    public boolean active;


    public long createdAt;

    public long lastTimestamp;

    public boolean alwaysValid;

    public String featuredId = "";

    public String notes = "";

    public String description;

    public String serverKey;

    public String tags = "";

    public String summary;

    public ChannelEntry() {
    }

    public ChannelEntry(String name, String topicText, int order, int channelType, int id, String title) {

        channelName = name;
        topic = topicText;
        sequence = order;
        kind = channelType;
        uid = id;
        displayName = title;

        // A name ending in "-p" keeps the rest as baseName, so "news-p" gives "news"; any other
        // name gives null.
        if (name.endsWith("-p")) {
            baseName = name.substring(0, name.length() - 2);
        } else {
            baseName = null;
        }
    }

    @Override
    public int compareTo(Object entry) {

        ChannelEntry _entry = (ChannelEntry) entry;

        // entries of kind 3 sort first
        if (kind == 3) {

            return _entry.kind == 3 ? 0 : -1;
        }

        if (_entry.kind == 3) {

            return 1;
        }

        // All other pairs compare equal, so a stable sort such as Collections.sort keeps their
        // existing relative order.
        return 0;
    }

    @Override
    public boolean equals(Object entry) {

        return (entry != null && entry instanceof ChannelEntry) && uid == ((ChannelEntry) entry).uid;
    }

    public boolean isFresh() {

        if (alwaysValid) {

            return true;
        }

        Long lastTs;

        // Locks the shared database object, as FeaturedUpdateTask also does, so these reads do not
        // interleave with its writes.
        synchronized (ChatDatabase.instance) {

            if (channelName == null) {

                // With no channel name the stored timestamp is taken as 0, so any positive
                // lastTimestamp counts as fresh.
                lastTs = 0L;
            } else {

                String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_channel", "channel");

                SQLiteDatabase db = ChatDatabase.instance.getReadableDatabase();

                Cursor cursor = null;
                // Stays null when the row is missing or the query throws, which selects the
                // six-hour fallback below.
                lastTs = null;
                try {

                    cursor = db.rawQuery(query, new String[]{channelName});

                    if (cursor != null) {

                        cursor.moveToFirst();
                    }

                    if (cursor != null && cursor.getCount() > 0) {

                        lastTs = cursor.getLong(cursor.getColumnIndex("last_ts"));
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

        if (lastTs != null) {

            // For example, a stored last_ts of 1000 and a lastTimestamp of 1500 give true; equal
            // values give false.
            return lastTimestamp > lastTs.longValue();
        } else {

            // without a stored timestamp, anything from the last six hours counts as fresh
            return (lastTimestamp > AppContext.instance.getServerTime() - TimeUnit.HOURS.toMillis(6));
        }

    }
}
