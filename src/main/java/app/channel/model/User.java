/*
 * Represents a chat user with follow, block and presence fields, built from a database cursor or
 * from server JSON. Both JSON factories also upsert the user into the my_user table, keyed by the
 * lowercased nick and under the shared database lock, and signal an avatar change when the stored
 * avatar id differs. canChat combines the profile lock, the private chat privacy setting and
 * follow state. isStale uses lastUpdate and two intervals to decide when cached data should be
 * refreshed.
 */
package app.channel.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.chat.AppContext;
import app.database.ChatDatabase;

public class User extends BaseChat {
    public String phoneNumber;
    public double score;
    //Para controle de cache
    public final long refreshIntervalMs = TimeUnit.MINUTES.toMillis(5);
    public final long staleAfterMs = TimeUnit.HOURS.toMillis(1);
    public boolean following = false;
    public boolean follower = false;
    public boolean blocked = false;
    public boolean isVerified = false;
    public boolean chatting = false;
    public boolean isIrmUser = false;
    public boolean isBot = false;
    public long awaySince = 0;
    public int livesCount = 0;

    public User(String nick) {
        this.nick = nick;
    }

    public User() {
    }

    /**
     * Reads the current row without moving the cursor; each flag column becomes true only when it
     * holds 1, so any other value reads as false.
     */
    public static User fromCursor(Cursor cursor) {
        User user = new User();
        user.nick = cursor.getString(cursor.getColumnIndex("nick"));
        user.name = cursor.getString(cursor.getColumnIndex("name"));
        user.avatarId = cursor.getString(cursor.getColumnIndex("avatar_id"));
        user.blocked = 1 == cursor.getInt(cursor.getColumnIndex("blocked"));
        user.follower = 1 == cursor.getInt(cursor.getColumnIndex("follower"));
        user.following = 1 == cursor.getInt(cursor.getColumnIndex("following"));
        user.chatting = 1 == cursor.getInt(cursor.getColumnIndex("chatting"));
        user.isIrmUser = 1 == cursor.getInt(cursor.getColumnIndex("irm_user"));
        user.lastUpdate = cursor.getLong(cursor.getColumnIndex("last_update"));
        user.phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        cursor.getInt(cursor.getColumnIndex("is_bot"));
        user.awaySince = cursor.getLong(cursor.getColumnIndex("away_since"));
        user.livesCount = cursor.getInt(cursor.getColumnIndex("lives"));
        return user;
    }

    /**
     * Builds a user from a server JSON object and writes it to my_user; a missing or empty nick
     * returns a blank user and leaves the database untouched.
     */
    public static User fromJson(JSONObject json) {
        User user = new User();
        user.nick = json.optString("nick", "");
        if (user.nick.isEmpty()) {
            return user;
        }
        // A missing name falls back to the nick, and lastUpdate is set to now, so a freshly parsed
        // user is not stale for five minutes.
        user.name = json.optString("name", user.nick);
        user.avatarId = json.optString("avatar_id", "");
        user.awaySince = json.optLong("away_since", 0L);
        // Read from the lifes key but stored in the lives column.
        user.livesCount = json.optInt("lifes", 0);
        user.lastUpdate = System.currentTimeMillis();
        ChatDatabase chatDatabase = ChatDatabase.instance;
        synchronized (chatDatabase) {
            if (!(user.nick == null || user.nick.isEmpty())) {
                String lowerCase = user.nick.toLowerCase();
                // Rows are looked up by lowercased nick, so NickA and nicka map to the same row.
                BaseChat existing = chatDatabase.getUser(lowerCase);
                if (existing != null) {
                    String oldAvatarId = existing.avatarId;
                    String newAvatarId = user.avatarId;
                    try {
                        // Avatar ids are compared ignoring case; any exception from the comparison
                        // or the notification is swallowed so the database write still happens.
                        if (!newAvatarId.equalsIgnoreCase(oldAvatarId))
                            AppContext.onAvatarChanged(user.nick);
                    } catch (Exception ignored) {
                    }
                }
                SQLiteDatabase writableDatabase = chatDatabase.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                // getDisplayName on a non-group user returns the nick, so the name column is
                // written with the nick.
                contentValues.put("name", user.getDisplayName());
                contentValues.put("avatar_id", user.avatarId);
                contentValues.put("away_since", Long.valueOf(user.awaySince));
                contentValues.put("lives", Integer.valueOf(user.livesCount));
                contentValues.put("last_update", user.lastUpdate);
                // An existing row is updated by its stored nick; only a new row gets the nick
                // column, written in lowercase.
                if (existing != null) {
                    writableDatabase.update("my_user", contentValues, "nick=?", new String[]{existing.nick});
                } else {
                    contentValues.put("nick", lowerCase);
                    writableDatabase.insert("my_user", null, contentValues);
                }
            }
        }
        return user;
    }

    /**
     * Same parsing and upsert as fromJson, plus the following, follower and blocked flags, which
     * default to false when absent and are also written to the row.
     */
    public static User fromJsonWithRelations(JSONObject json) {
        User user = new User();
        user.nick = json.optString("nick", "");
        if (user.nick.isEmpty()) {
            return user;
        }
        user.name = json.optString("name", user.nick);
        user.avatarId = json.optString("avatar_id", "");
        user.awaySince = json.optLong("away_since", 0L);
        user.livesCount = json.optInt("lifes", 0);
        user.following = json.optBoolean("following", false);
        user.follower = json.optBoolean("follower", false);
        user.blocked = json.optBoolean("blocked", false);
        user.lastUpdate = System.currentTimeMillis();
        ChatDatabase chatDatabase = ChatDatabase.instance;
        synchronized (chatDatabase) {
            if (!(user.nick == null || user.nick.isEmpty())) {
                String lowerCase = user.nick.toLowerCase();
                BaseChat existing = chatDatabase.getUser(lowerCase);
                if (existing != null) {
                    String oldAvatarId = existing.avatarId;
                    String newAvatarId = user.avatarId;
                    try {
                        if (!newAvatarId.equalsIgnoreCase(oldAvatarId))
                            AppContext.onAvatarChanged(user.nick);
                    } catch (Exception ignored) {
                    }
                }
                SQLiteDatabase writableDatabase = chatDatabase.getWritableDatabase();
                ContentValues  contentValues    = new ContentValues();
                contentValues.put("name", user.getDisplayName());
                contentValues.put("avatar_id", user.avatarId);
                contentValues.put("away_since", Long.valueOf(user.awaySince));
                contentValues.put("lives", Integer.valueOf(user.livesCount));
                contentValues.put("following", Boolean.valueOf(user.following));
                contentValues.put("follower", Boolean.valueOf(user.follower));
                contentValues.put("blocked", Boolean.valueOf(user.blocked));
                contentValues.put("last_update", user.lastUpdate);
                if (existing != null) {
                    writableDatabase.update("my_user", contentValues, "nick=?", new String[]{existing.nick});
                } else {
                    contentValues.put("nick", lowerCase);
                    writableDatabase.insert("my_user", null, contentValues);
                }
            }
        }
        return user;
    }

    public boolean canChat() {
        // A locked profile blocks every chat regardless of the target user.
        if (AppContext.instance.profile.locked) {
            return false;
        }
        // A missing privacy setting counts as 0.
        Integer intSetting = ChatDatabase.instance.getIntSetting("privacy_private_chat_key");
        if (intSetting == null) {
            intSetting = 0;
        }
        boolean mutualFollow = this.follower && this.following;
        // Blocked users can never chat; setting 2 allows no one, 1 allows only mutual follows, and
        // any other value allows everyone else. For example, with setting 1, follower true and
        // following false, the result is false.
        return !this.blocked && intSetting.intValue() != 2 && (intSetting.intValue() != 1 || mutualFollow);
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public boolean isFollower() {
        return this.follower;
    }

    public boolean isFollowing() {
        return this.following;
    }

    public boolean isStale() {
        long currentTimeMillis = System.currentTimeMillis();
        // Within five minutes of lastUpdate the user counts as fresh no matter what.
        if (currentTimeMillis < this.lastUpdate + this.refreshIntervalMs) {
            return false;
        }
        String displayName = this.name;
        // After that, a null or empty name makes the user stale at once; otherwise it goes stale
        // past one hour, so a user with a name updated 10 minutes ago gives false and one updated
        // 2 hours ago gives true.
        return displayName == null || displayName.isEmpty() || currentTimeMillis > this.lastUpdate + this.staleAfterMs;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFollower(boolean follower) {
        this.follower = follower;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
