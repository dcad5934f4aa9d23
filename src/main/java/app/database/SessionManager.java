/*
 * Keeps the device-wide SQLite store behind one lazily created singleton: a table of accounts, at
 * most one of them flagged active, and a key/value settings table. Every public method is
 * synchronized on the instance. Account writes keep the single-active rule by clearing all flags
 * before inserting the new active row. Settings are written as upserts on the unique key column
 * and read back as text, and the typed getters return null for a missing key and 0 for an
 * unparsable value.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.chat.UserAccount;
import app.media.AppLog;

/**
 * The device-wide database, kept apart from the per-account ChatDatabase: the user_conf table of
 * accounts (at most one active) and the settings that AppSettings recognizes (my_settings, the
 * same key/value table ChatDatabase has). init() must run before ChatDatabase.init().
 */
public class SessionManager extends SQLiteOpenHelper {

    /**
     * Set by init and null until then, so code that reads it before init gets null.
     */
    public static SessionManager instance;

    private static final String DATABASE_NAME = "session_manager";
    private static final int VERSION = 1;
    private static final String TABLE_USERS = "user_conf";
    private static final String TABLE_SETTINGS = "my_settings";
    private static final String SETTING_KEY = "key";
    private static final String SETTING_VALUE = "value";

    /**
     * Synchronized so that two threads calling init at once still create a single helper; later
     * calls keep the first instance. The application context is kept, so the helper holds no
     * activity.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
    }

    public SessionManager(Context context) {
        // No cursor factory is passed, so default cursors are used; SQLiteOpenHelper compares
        // VERSION with the stored version to choose between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // device_nick is UNIQUE NOT NULL, and it is the conflict key that makes addUser replace an
        // existing account with the same nick.
        db.execSQL("CREATE TABLE " + TABLE_USERS + "("
                + "device_nick TEXT UNIQUE NOT NULL, "
                + "device_id TEXT, "
                + "device_password TEXT, "
                + "phone_prefix_0 TEXT, "
                + "phone_number TEXT, "
                + "user_name TEXT, "
                + "user_avatar_id TEXT, "
                + "user_password TEXT, "
                + "user_email TEXT, "
                + "user_location TEXT, "
                + "is_guest INTEGER DEFAULT 0, "
                + "is_sharing_location INTEGER DEFAULT 0, "
                + "birth_date INTEGER DEFAULT 0, "
                + "gender TEXT, "
                + "active INTEGER DEFAULT 0, "
                + "database_name TEXT)");
        // The UNIQUE key column turns writeSetting's CONFLICT_REPLACE into an upsert: writing an
        // existing key replaces its row.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + "("
                + SETTING_KEY + " TEXT UNIQUE NOT NULL ,"
                + SETTING_VALUE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---------------------------------------------------------------- accounts

    /** Adds an account and makes it the active one. */
    public synchronized void addUser(String nick, String deviceId, String password) {
        // Clearing every flag first keeps at most one active row; the insert below then sets the
        // new row to 1.
        deactivateAllUsers();
        ContentValues values = new ContentValues();
        // Nulls become empty strings because device_nick is NOT NULL with no default, and a null
        // nick would make the insert fail.
        values.put("device_nick", nick == null ? "" : nick);
        values.put("device_id", deviceId == null ? "" : deviceId);
        values.put("device_password", password == null ? "" : password);
        values.put("active", 1);
        // CONFLICT_REPLACE deletes any row with the same nick and inserts this one, so every other
        // column goes back to its default, e.g. is_guest 0 and user_name null.
        getWritableDatabase().insertWithOnConflict(TABLE_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deactivateAllUsers() {
        ContentValues values = new ContentValues();
        values.put("active", 0);
        // A null where clause applies the update to every row.
        getWritableDatabase().update(TABLE_USERS, values, null, null);
    }

    /** The active account, or null when none is active. */
    public synchronized UserAccount getUserAccount() {
        Cursor cursor = null;
        try {
            // Only the first matching row is read; addUser keeps the active rows to one at most.
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_USERS + " WHERE active = ?", new String[]{"1"});
            if (cursor.moveToFirst()) {
                return UserAccount.fromCursor(cursor);
            }
        } catch (Exception e) {
            // Any failure in the query or in the mapping is logged and treated as having no active
            // account.
            AppLog.logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Every stored account, in the order they were added (a new list the caller may change). */
    public synchronized List<UserAccount> getAccounts() {
        List<UserAccount> accounts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // rowid order follows insertion, but a replaced nick is inserted again and so moves to
            // the end.
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_USERS + " ORDER BY rowid", null);
            while (cursor.moveToNext()) {
                accounts.add(UserAccount.fromCursor(cursor));
            }
        } catch (Exception e) {
            // On failure the list still holds the accounts read so far; it may be empty but is
            // never null.
            AppLog.logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return accounts;
    }

    public synchronized boolean hasActiveUser() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT device_nick FROM " + TABLE_USERS + " WHERE active = ?", new String[]{"1"});
            // Unlike getUserAccount, this method catches no exception, so a failing query reaches
            // the caller.
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** True when the active account holds device credentials. */
    public synchronized boolean isSessionActive() {
        // Calls getUserAccount, which locks the same instance again; Java monitors are reentrant,
        // so this does not block.
        UserAccount account = getUserAccount();
        // Both the id and the password must be non-empty: an account added with null credentials
        // stores "" and so counts as having no session here.
        return account != null && account.deviceId != null && !account.deviceId.isEmpty()
                && account.devicePassword != null && !account.devicePassword.isEmpty();
    }

    // ---------------------------------------------------------------- settings

    private String readSetting(String key) {
        // Returns the stored text, or null both for a missing key and for a stored NULL. The
        // private helpers take no lock of their own and rely on their public callers holding it.
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT " + SETTING_VALUE + " FROM " + TABLE_SETTINGS + " WHERE " + SETTING_KEY + " = ?", new String[]{key});
            if (c.moveToFirst()) return c.isNull(0) ? null : c.getString(0);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Tells a missing key apart from a stored NULL value, which readSetting cannot do.
     */
    private boolean hasSetting(String key) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT " + SETTING_KEY + " FROM " + TABLE_SETTINGS + " WHERE " + SETTING_KEY + " = ?", new String[]{key});
            return c.getCount() > 0;
        } finally {
            if (c != null) c.close();
        }
    }

    private void writeSetting(String key, ContentValues cv) {
        // The key is put into the caller's values, so cv ends up holding both columns of the row.
        cv.put(SETTING_KEY, key);
        getWritableDatabase().insertWithOnConflict(TABLE_SETTINGS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized Integer getIntSetting(String key) {
        // A missing key gives null; a present key with NULL or unparsable text gives 0. For
        // example, " 42 " gives 42 after trim, and "abc" gives 0.
        if (!hasSetting(key)) return null;
        String value = readSetting(key);
        try {
            return value == null ? 0 : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized void setIntSetting(String key, Integer value) {
        ContentValues cv = new ContentValues();
        // A null value stores NULL, which getIntSetting later reads back as 0, not null.
        cv.put(SETTING_VALUE, value);
        writeSetting(key, cv);
    }

    public synchronized Long getLongSetting(String key) {
        if (!hasSetting(key)) return null;
        String value = readSetting(key);
        try {
            // Follows the same rules as getIntSetting, over the long range.
            return value == null ? 0L : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized void setLongSetting(String key, Long value) {
        ContentValues cv = new ContentValues();
        cv.put(SETTING_VALUE, value);
        writeSetting(key, cv);
    }

    public synchronized Boolean getBoolSetting(String key) {
        if (!hasSetting(key)) return null;
        // SQLite stores the Boolean from setBoolSetting as 1 or 0, which is read back as the text
        // "1" or "0"; anything other than "1", NULL included, is false.
        return "1".equals(readSetting(key));
    }

    public synchronized void setBoolSetting(String key, Boolean value) {
        ContentValues cv = new ContentValues();
        cv.put(SETTING_VALUE, value);
        writeSetting(key, cv);
    }

    public synchronized String getStringSetting(String key) {
        // No hasSetting check is made, so a missing key and a stored NULL both return null.
        return readSetting(key);
    }

    public synchronized void setStringSetting(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(SETTING_VALUE, value);
        writeSetting(key, cv);
    }
}
