/*
 * Represents one conversation list entry for a user or a group and turns it into the JSON row sent
 * out. The unread count and the avatar are read from the local database each time it is
 * serialized. getAvatar reads a group's avatar from the my_groups table while holding the database
 * lock, and asks the database's avatar lookup for users.
 */
package app.channel.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.request.JsonSource;
import app.database.ChatDatabase;
import app.media.Notification;

public class Conversation extends BaseChat implements JsonSource
{
    public enum ConversationType {CONVERSATION, GROUP, USER}

    public String         targetId;
    public String         text;
    public long           sequence;
    public boolean        outgoing;
    public int            status;
    public boolean        isMuted;
    public boolean        isArchived;
    public ConversationType type;
    public int lastReadSeq = -1;

    public JSONObject toJson()
    {
        JSONObject jsonObject  = new JSONObject();

        try
        {
            jsonObject.put("target",    targetId);
            jsonObject.put("group",     isGroup);
            jsonObject.put("source",    nick);
            // The unread count is queried by nick on every call, so serializing many conversations
            // runs one query each.
            jsonObject.put("unread",    ChatDatabase.instance.countPendingMessagesForUser(nick));
            jsonObject.put("ts",        lastUpdate / 1000);
            jsonObject.put("sequence",  sequence);
            // Direction is encoded as 1 for outgoing and 2 for incoming.
            jsonObject.put("direction", outgoing ? 1 : 2);
            jsonObject.put("status",    status);
            jsonObject.put("type",      Notification.typeForMediaType(kind).code);
            jsonObject.put("mode",      0);
            // Preview text is cut to 60 characters plus an ellipsis, so a 75-character message
            // becomes 61 characters; null becomes an empty string.
            jsonObject.put("text",      text == null ? "" : text.length() > 60 ? text.substring(0, 60) + '…' : text);
            jsonObject.put("name",      name);
            jsonObject.put("mute",      isMuted);
            jsonObject.put("avatar_id", getAvatar());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override public String getDisplayName()
    {
        // Groups show their name, while one-to-one conversations show the target id instead of the
        // inherited nick.
        return isGroup ? super.getDisplayName() : targetId;
    }

    public String getAvatar() {
        if (isGroup)
        {
            ChatDatabase database = ChatDatabase.instance;
            // Locking the shared database instance serializes this query with the other code that
            // synchronizes on it.
            synchronized (database)
            {
                String avatar = null;
                if (targetId != null && !targetId.isEmpty())
                {
                    SQLiteDatabase readableDatabase = database.getReadableDatabase();
                    Cursor cursor = null;
                    try
                    {
                        cursor = readableDatabase.rawQuery("SELECT avatar FROM my_groups WHERE id = ?", new String[]{targetId});
                        if (cursor != null)
                            cursor.moveToFirst();
                        // An empty result leaves avatar null, and any query error is printed and
                        // also yields null.
                        if (cursor != null && cursor.getCount() > 0)
                            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                return avatar;
            }
        }
        return ChatDatabase.instance.getAvatarId(targetId);
    }
}
