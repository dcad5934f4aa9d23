/*
 * Keeps one signed-in account's chat data in a per-account SQLite file through Android's
 * SQLiteOpenHelper. The data covers settings, call invites, per-channel counters and event or poll
 * data, groups and their members, user flags, private messages, media upload records and file
 * transfers. init builds one shared instance, after first renaming files with the default base
 * name to the account's database name, and callers reach it through getInstance. Most public
 * methods are synchronized on that instance, and most writes read the row first and then choose
 * update or insert, so the check and the write happen under one lock. Readers map the first row or
 * every row into model objects and close the cursor in finally. When nothing matches or the query
 * throws, they fall back to null, false, zero or a list.
 */
package app.database;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.channel.model.BaseChat;
import app.channel.model.ChannelEntry;
import app.channel.model.ChatMessage;
import app.channel.model.CallInvite;
import app.channel.model.Conversation;
import app.channel.model.FileEntry;
import app.channel.model.GroupInfo;
import app.channel.model.MediaUploadItem;
import app.channel.model.ReadReceipt;
import app.channel.model.User;
import app.chat.AppSettings;
import app.chat.UserAccount;
import app.media.AppLog;
import app.media.MediaSource;
import app.util.MigrationHelper;
import shared.chat.util.media.ChatMediaUtils;

import static app.database.ChatDatabase.ChannelColumns.*;
import static app.database.ChatDatabase.FileTransferColumns.*;
import static app.database.ChatDatabase.GroupColumns.*;
import static app.database.ChatDatabase.GroupMessageStatuses.*;
import static app.database.ChatDatabase.GroupRelation.*;
import static app.database.ChatDatabase.InviteColumns.*;
import static app.database.ChatDatabase.MediaColumns.*;
import static app.database.ChatDatabase.MessageColumns.*;
import static app.database.ChatDatabase.NewChat.*;
import static app.database.ChatDatabase.SettingColumns.*;
import static app.database.ChatDatabase.UserColumns.*;

public class ChatDatabase extends SQLiteOpenHelper{
    /**
     * Assigned only inside init in this class. getInstance returns null until init has run, so
     * init must come before any use.
     */
    public static ChatDatabase instance;
    public static ChatDatabase getInstance(){
        return instance; }

    /**
     * Builds the singleton on the first call only. Later calls do nothing, even if the signed-in
     * account has changed since then. Before the helper is built, files named with the default
     * base name are renamed to the account's name, so their tables are opened under the new name.
     */
    public static void init(Application application) {
        if (instance == null) {
            // With no account, userFileName stays at the default name, and the helper opens that
            // file without renaming anything.
            UserAccount userAccount = SessionManager.instance.getUserAccount();
            String userFileName = "my_database";

            if (userAccount != null) {
                userFileName = userAccount.getDatabaseName();
                // The comparison ignores case, so an account name that differs from the default
                // only in letter case skips the renaming step.
                if (!"my_database".equalsIgnoreCase(userFileName)) {
                    try {
                        // Accepts every entry whose name begins with the default base name. This
                        // covers the main file and any companion file, such as a journal, that
                        // shares that prefix.
                        FilenameFilter mydilenamefilter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name1) {
                                return name1.startsWith("my_database");
                            }
                        };
                        // The directory is taken from the parent of the default file's path. If
                        // listFiles returns null, the for-each throws, the outer catch logs it,
                        // and the helper still opens under the account name.
                        final File[] matchingFiles = new File(application.getDatabasePath("my_database").getParent()).listFiles(mydilenamefilter);
                        for (File matchingFile : matchingFiles) {

                            try {
                                // Keeps each file's suffix after the base name. With an account
                                // name of user42_db, my_database-journal becomes user42_db-journal
                                // and my_database itself becomes user42_db.
                                File dbFile = application.getDatabasePath(userFileName.concat(matchingFile.getName().replace("my_database", "")));
                                // A target that already exists is left alone, so a second run, or
                                // a file migrated earlier, keeps its current contents.
                                if (matchingFile.exists() && !dbFile.exists())
                                    matchingFile.renameTo(dbFile);
                            } catch (Exception e) {
                                // The per-file catch logs the failure and moves on, so one failed
                                // rename does not stop the remaining files from being tried.
                                e.printStackTrace();
                                AppLog.logException(e);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logException(e);
                    }
                }
            }
            // SQLiteOpenHelper opens lazily. The file is created, upgraded or downgraded on the
            // first getReadableDatabase or getWritableDatabase call, not here.
            instance = new ChatDatabase(application, userFileName);
        }
    }

    /**
     * Schema version handed to SQLiteOpenHelper. The last upgrade step in onUpgrade targets 51, so
     * raising this number needs a new step there and matching create-table text below.
     */
    private static final int VERSION = 51;

    /**
     * Reads a number from the settings table. Unlike the other typed getters, it does not route
     * keys through AppSettings.isSettingKey, so every key is looked up here. It returns null when
     * the key has no row or the query throws.
     */
    public synchronized Double getDoubleSetting(String key){
        Double value = null;
        // The key is bound as a parameter, while the table and column names are formatted in,
        // because SQLite binds only values, not identifiers.
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SETTINGS, SETTING_KEY);
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(query, new String[]{key});
            if (c != null)
                c.moveToFirst();
            // Row existence is decided by getCount, not by the moveToFirst result. The key column
            // is UNIQUE, so at most one row can match.
            if (c != null && c.getCount() > 0) {
                // The value column is declared TEXT, so SQLite keeps numbers there as text, and
                // the cursor converts them back when read as a double.
                value = c.getDouble(c.getColumnIndex(SETTING_VALUE));
            }
        } catch (Exception e)
        {
            AppLog.logException(e);
        }
        finally
        {
            // Closing in finally releases the cursor both after a normal read and after a caught
            // exception.
            if (c != null)
                c.close();
        }
        return value;
    }

    /**
     * Upserts a number. The current value is read first. An existing row is updated; otherwise a
     * new row carries both key and value. Both steps run under this object's lock, so two callers
     * of this instance cannot race to insert the same key.
     */
    public synchronized void setDoubleSetting(String key, Double value){
        try{
            Double currentValue = getDoubleSetting(key);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SETTING_VALUE, value);
            // The choice rests on the getter returning null, which also happens when the read
            // failed. In that case an insert is tried, and the UNIQUE key column rejects a
            // duplicate; SQLiteDatabase.insert reports that by returning -1 rather than throwing.
            if(currentValue != null)
                db.update(TABLE_SETTINGS, cv, SETTING_KEY+"=?", new String[]{key});
            else
            {
                cv.put(SETTING_KEY, key);
                db.insert(TABLE_SETTINGS, null, cv);
            }

        } catch (SQLiteException e){
            // Only SQLiteException is caught here, so other runtime exceptions from the read or
            // write reach the caller.
            AppLog.logException(e);
        }
    }

    public synchronized Integer getIntSetting(String key){
        // Keys that AppSettings.isSettingKey recognises are read from SessionManager, not from
        // this database. All other keys follow the same single-row lookup as getDoubleSetting.
        if(AppSettings.isSettingKey(key)){
            return SessionManager.instance.getIntSetting(key);
        }

        Integer value = null;
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SETTINGS, SETTING_KEY);
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(query, new String[]{key});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                // The TEXT value is converted by the cursor. A key saved as "7" reads back as 7.
                value = c.getInt(c.getColumnIndex(SETTING_VALUE));
            }
        } catch (Exception e)
        {
            AppLog.logException(e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return value;
    }

    public synchronized void setIntSetting(String key, Integer value){
        // Delegated keys return right after the SessionManager write, so this table never gets a
        // row for them.
        if(AppSettings.isSettingKey(key)){
            SessionManager.instance.setIntSetting(key, value);
            return;
        }

        try{
            // The nested getIntSetting call re-enters this object's monitor, which Java allows
            // because synchronized locks are reentrant.
            Integer currentValue = getIntSetting(key);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SETTING_VALUE, value);
            if(currentValue != null)
                db.update(TABLE_SETTINGS, cv, SETTING_KEY+"=?", new String[]{key});
            else
            {
                cv.put(SETTING_KEY, key);
                db.insert(TABLE_SETTINGS, null, cv);
            }

        } catch (SQLiteException e){
            AppLog.logException(e);
        }
    }

    public synchronized Long getLongSetting(String key){
        // Same delegation as getIntSetting, then a single-row read converted to long.
        if(AppSettings.isSettingKey(key)){
            return SessionManager.instance.getLongSetting(key);
        }

        Long value = null;
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SETTINGS, SETTING_KEY);
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(query, new String[]{key});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                value = c.getLong(c.getColumnIndex(SETTING_VALUE));
            }
        } catch (Exception e)
        {
            AppLog.logException(e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return value;
    }

    public synchronized void setLongSetting(String key, Long value){
        // Delegated keys go to SessionManager. Other keys use the same read-then-update-or-insert
        // as setIntSetting.
        if(AppSettings.isSettingKey(key)){
            SessionManager.instance.setLongSetting(key, value);
            return;
        }

        try{
            Long currentValue = getLongSetting(key);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SETTING_VALUE, value);
            if(currentValue != null)
                db.update(TABLE_SETTINGS, cv, SETTING_KEY+"=?", new String[]{key});
            else
            {
                cv.put(SETTING_KEY, key);
                db.insert(TABLE_SETTINGS, null, cv);
            }

        } catch (SQLiteException e){
            AppLog.logException(e);
        }
    }

    /**
     * Reads a flag stored as an integer. Only a stored 1 gives true; 0 or any other value gives
     * false. A missing row or a failed read gives null, which callers must handle before unboxing.
     */
    public synchronized Boolean getBoolSetting(String key){
        if(AppSettings.isSettingKey(key)){
            return SessionManager.instance.getBoolSetting(key);
        }

        Boolean value = null;
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SETTINGS, SETTING_KEY);
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(query, new String[]{key});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                // Comparing with 1 instead of casting makes the result strict. A row holding 2
                // reads back as false.
                value = 1 == c.getInt(c.getColumnIndex(SETTING_VALUE));
            }
        } catch (Exception e)
        {
            AppLog.logException(e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return value;
    }

    public synchronized void setBoolSetting(String key, Boolean value){
        if(AppSettings.isSettingKey(key)){
             // Delegated keys are written to SessionManager and nothing is stored here.
             SessionManager.instance.setBoolSetting(key, value);
            return;
        }

        try{
            Boolean currentValue = getBoolSetting(key);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            // Android writes a Boolean in ContentValues as 1 or 0, so a value saved as true reads
            // back as true through getBoolSetting's comparison with 1.
            cv.put(SETTING_VALUE, value);
            if(currentValue != null)
                db.update(TABLE_SETTINGS, cv, SETTING_KEY+"=?", new String[]{key});
            else
            {
                cv.put(SETTING_KEY, key);
                db.insert(TABLE_SETTINGS, null, cv);
            }

        } catch (SQLiteException e){
            AppLog.logException(e);
        }
    }

    public synchronized String getStringSetting(String key){
        // Delegated keys come from SessionManager. Other keys return the stored text, so a key
        // written by a numeric setter comes back as its text form, for example "5".
        if(AppSettings.isSettingKey(key)) {
            return SessionManager.instance.getStringSetting(key);
        }

        String value = null;
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_SETTINGS, SETTING_KEY);
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(query, new String[]{key});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                // A missing row leaves value null, which setStringSetting then reads as "insert".
                value = c.getString(c.getColumnIndex(SETTING_VALUE));
            }
        } catch (Exception e)
        {
            AppLog.logException(e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return value;
    }

    public synchronized void setStringSetting(String key, String value){
        if(AppSettings.isSettingKey(key)){
            // Delegated keys are written through SessionManager, and the method returns before
            // touching this database.
            SessionManager.instance.setStringSetting(key, value);
            return;
        }

        try{
            // The nested read decides update versus insert, using the same upsert rule as the
            // other typed setters.
            String currentValue = getStringSetting(key);
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SETTING_VALUE, value);
            if(currentValue != null)
                db.update(TABLE_SETTINGS, cv, SETTING_KEY+"=?", new String[]{key});
            else
            {
                cv.put(SETTING_KEY, key);
                db.insert(TABLE_SETTINGS, null, cv);
            }

        } catch (SQLiteException e){
            AppLog.logException(e);
        }
    }

    /**
     * For delegated keys, the row is first removed from SessionManager's own database while
     * holding that object's monitor. Then the delete also runs on this database for every key, so
     * a key present in both places is cleared from both. The locks are taken in the order this
     * instance, then SessionManager.
     */
    public synchronized void deleteSetting(String key){
        if(AppSettings.isSettingKey(key)){
            SessionManager sessionManager = SessionManager.instance;
            synchronized (sessionManager) {
                // This delete has no catch around it, so an SQLite error here propagates, and the
                // local delete below does not run.
                SQLiteDatabase db = sessionManager.getWritableDatabase();
                db.delete(TABLE_SETTINGS, SETTING_KEY + "=?", new String[]{key});
            }
        }

        try {
            SQLiteDatabase db = getWritableDatabase();
            // Deleting a key that has no row changes nothing and raises no error.
            db.delete(TABLE_SETTINGS, SETTING_KEY + "=?", new String[]{key});
        }catch (Exception ex)
        {
            AppLog.logException(ex);
        }

    }

    public synchronized void deleteAllInvites(){
        SQLiteDatabase db = getWritableDatabase();
        // Passing null as the where clause removes every row in the invite table.
        db.delete(TABLE_INVITE, null, null);
    }

    /**
     * Always inserts. The invite table has no key or unique column, so saving the same callId
     * twice leaves two rows, and getInviteById then returns the first one the query yields.
     */
    public synchronized void insertInvite(CallInvite invite){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();

        val.put(INVITE_ID, invite.callId);
        val.put(INVITE_CHANNEL, invite.channel);
        val.put(INVITE_PASSWORD, invite.password);
        val.put(INVITE_MESSAGE, invite.message);
        val.put(INVITE_SOURCE, invite.source);
        val.put(INVITE_STATUS, invite.status);
        val.put(INVITE_TOPIC, invite.topic);
        val.put(INVITE_TYPE, invite.callMode);
        val.put(INVITE_TIMESTAMP, invite.timestamp);
        val.put(INVITE_GROUP_ID, invite.group);
        // The group-call flag is stored as 1 or 0. Every invite reader below turns it back into a
        // boolean by comparing with 1.
        val.put(INVITE_IS_GROUP, invite.isGroupCall);

        db.insert(TABLE_INVITE, null, val);

    }

    /**
     * Sets the status on every row with this id. An unknown id changes nothing and inserts
     * nothing.
     */
    public synchronized void  updateInviteStatus(String id, int status){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();

        val.put(INVITE_STATUS, status);

        db.update(TABLE_INVITE, val, INVITE_ID+"=?", new String[]{id});
    }

    /**
     * Returns all invites in the order the query yields them. An empty table gives an empty list.
     * A query that throws partway returns the invites already read, never null.
     */
    public synchronized List<CallInvite> getInvites(){
        List<CallInvite> invites =  new ArrayList<>();
        String query = String.format("SELECT * FROM %s", TABLE_INVITE);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(query, null);
            // moveToFirst returns false on an empty result, so the do-while body, which needs a
            // current row, runs only when at least one row exists.
            if(cursor.moveToFirst())
                do
                {
                    CallInvite invite = new CallInvite();
                    invite.callId = cursor.getString(cursor.getColumnIndex(INVITE_ID));
                    invite.channel = cursor.getString(cursor.getColumnIndex(INVITE_CHANNEL));
                    invite.password = cursor.getString(cursor.getColumnIndex(INVITE_PASSWORD));
                    invite.message = cursor.getString(cursor.getColumnIndex(INVITE_MESSAGE));
                    invite.source = cursor.getString(cursor.getColumnIndex(INVITE_SOURCE));
                    invite.topic = cursor.getString(cursor.getColumnIndex(INVITE_TOPIC));
                    invite.status = cursor.getInt(cursor.getColumnIndex(INVITE_STATUS));
                    invite.callMode = cursor.getInt(cursor.getColumnIndex(INVITE_TYPE));
                    invite.timestamp = cursor.getLong(cursor.getColumnIndex(INVITE_TIMESTAMP));
                    invite.group = cursor.getString(cursor.getColumnIndex(INVITE_GROUP_ID));
                    invite.isGroupCall = 1 == cursor.getInt(cursor.getColumnIndex(INVITE_IS_GROUP));
                    invites.add(invite);
                }
                while (cursor.moveToNext());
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
        return invites;
    }

    public synchronized List<CallInvite> getInvitesByType(int type){
        List<CallInvite> invites =  new ArrayList<>();
        // The type is formatted into the SQL as an integer, and Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale. Type 3, for example, yields WHERE type=3.
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", TABLE_INVITE, INVITE_TYPE, type);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery(query, null);
            if(cursor.moveToFirst())
                do
                {
                    CallInvite invite = new CallInvite();
                    invite.callId = cursor.getString(cursor.getColumnIndex(INVITE_ID));
                    invite.channel = cursor.getString(cursor.getColumnIndex(INVITE_CHANNEL));
                    invite.password = cursor.getString(cursor.getColumnIndex(INVITE_PASSWORD));
                    invite.message = cursor.getString(cursor.getColumnIndex(INVITE_MESSAGE));
                    invite.source = cursor.getString(cursor.getColumnIndex(INVITE_SOURCE));
                    invite.topic = cursor.getString(cursor.getColumnIndex(INVITE_TOPIC));
                    invite.status = cursor.getInt(cursor.getColumnIndex(INVITE_STATUS));
                    invite.callMode = cursor.getInt(cursor.getColumnIndex(INVITE_TYPE));
                    invite.timestamp = cursor.getLong(cursor.getColumnIndex(INVITE_TIMESTAMP));
                    invite.group = cursor.getString(cursor.getColumnIndex(INVITE_GROUP_ID));
                    invite.isGroupCall = 1 == cursor.getInt(cursor.getColumnIndex(INVITE_IS_GROUP));
                    invites.add(invite);
                }
                while (cursor.moveToNext());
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
        return invites;
    }

    /**
     * Returns the first invite with this id, or null when none matches or the query throws.
     */
    public synchronized CallInvite getInviteById(String searchId){
        //query invite by Id
        String query = String.format("SELECT * FROM %s WHERE %s=?", TABLE_INVITE, INVITE_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        CallInvite foundInvite = null;
        try
        {
            cursor = db.rawQuery(query, new String[]{searchId});
            // Only the first matching row is mapped, even if duplicate ids exist.
            if(cursor.moveToFirst())
            {
                //build call invite
                CallInvite invite = new CallInvite();
                invite.callId = cursor.getString(cursor.getColumnIndex(INVITE_ID));
                invite.channel = cursor.getString(cursor.getColumnIndex(INVITE_CHANNEL));
                invite.password = cursor.getString(cursor.getColumnIndex(INVITE_PASSWORD));
                invite.message = cursor.getString(cursor.getColumnIndex(INVITE_MESSAGE));
                invite.source = cursor.getString(cursor.getColumnIndex(INVITE_SOURCE));
                invite.topic = cursor.getString(cursor.getColumnIndex(INVITE_TOPIC));
                invite.status = cursor.getInt(cursor.getColumnIndex(INVITE_STATUS));
                invite.callMode = cursor.getInt(cursor.getColumnIndex(INVITE_TYPE));
                invite.timestamp = cursor.getLong(cursor.getColumnIndex(INVITE_TIMESTAMP));
                invite.group = cursor.getString(cursor.getColumnIndex(INVITE_GROUP_ID));
                invite.isGroupCall = 1 == cursor.getInt(cursor.getColumnIndex(INVITE_IS_GROUP));
                foundInvite = invite;

                cursor.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return foundInvite;
    }

    /**
     * Collects every invite for one channel, with the channel bound as a parameter. It uses the
     * same row mapping as getInvites.
     */
    public synchronized List<CallInvite> getInvitesByChannel(String channel){
        String query = String.format("SELECT * FROM %s WHERE %s=?", TABLE_INVITE, INVITE_CHANNEL);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        List<CallInvite> invites = new ArrayList<>();
        try
        {
            cursor = db.rawQuery(query, new String[]{channel});
            if(cursor.moveToFirst())
            {
                do
                {
                    CallInvite invite = new CallInvite();
                    invite.callId = cursor.getString(cursor.getColumnIndex(INVITE_ID));
                    invite.channel = cursor.getString(cursor.getColumnIndex(INVITE_CHANNEL));
                    invite.password = cursor.getString(cursor.getColumnIndex(INVITE_PASSWORD));
                    invite.message = cursor.getString(cursor.getColumnIndex(INVITE_MESSAGE));
                    invite.source = cursor.getString(cursor.getColumnIndex(INVITE_SOURCE));
                    invite.topic = cursor.getString(cursor.getColumnIndex(INVITE_TOPIC));
                    invite.status = cursor.getInt(cursor.getColumnIndex(INVITE_STATUS));
                    invite.callMode = cursor.getInt(cursor.getColumnIndex(INVITE_TYPE));
                    invite.timestamp = cursor.getLong(cursor.getColumnIndex(INVITE_TIMESTAMP));
                    invite.group = cursor.getString(cursor.getColumnIndex(INVITE_GROUP_ID));
                    invite.isGroupCall = 1 == cursor.getInt(cursor.getColumnIndex(INVITE_IS_GROUP));
                    invites.add(invite);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return invites;
    }

    /**
     * Removes every row carrying this id, duplicates included.
     */
    public synchronized void deleteInvite(String id){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_INVITE, INVITE_ID + "=?", new String[]{id});
    }

    /**
     * Returns true when any invite has status 1. Only the row count is used, so just the status
     * column is selected.
     */
    public synchronized boolean hasPendingInvites(){
        String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", INVITE_STATUS, TABLE_INVITE, INVITE_STATUS, 1);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        boolean hasPendingInvites = false;
        try
        {
            cursor = db.rawQuery(query, null);
            // getCount runs the query to count the rows, so no cursor move is needed for this
            // check.
            hasPendingInvites = cursor != null && cursor.getCount() > 0;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return hasPendingInvites;
    }

    /**
     * Returns true when this source has at least one invite whose type is 4. The source is bound,
     * and both column names and the number are formatted in.
     */
    public synchronized boolean hasInviteFromSource(String source) {
        String query = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=? AND %s=%d", INVITE_SOURCE, TABLE_INVITE, INVITE_SOURCE, INVITE_TYPE, 4);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        boolean hasInvites = false;
        try
        {
            cursor = db.rawQuery(query, new String[]{source});
            hasInvites = cursor != null && cursor.getCount() > 0;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return hasInvites;
    }

    /**
     * Existence check used by every channel setter to choose between update and insert. The
     * Boolean stays null when there is no row, and it becomes false on return, as it does after
     * any query failure.
     */
    public synchronized boolean hasChannel(String channel){
        Boolean has = null;
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_CHANNEL, CHANNEL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{channel});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                has = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return has != null? has : false;
    }

    /**
     * Null or empty channel names are ignored. When the channel has no row, the insert creates one
     * holding only the channel and this timestamp, and every other column starts at its declared
     * default, or NULL when it has none.
     */
    public synchronized void setLastSentMessageTs(String channel, long ts){
        if(channel == null || channel.isEmpty())
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CHANNEL_ID_LAST_SENT_MESSAGE_TS, ts);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }

    /**
     * Returns 0 for a null channel, a missing row or a failed query. Callers cannot tell these
     * cases apart from a stored 0.
     */
    public synchronized long getLastSentMessageTs(String channel){
        if(channel == null)
            return 0;

        Long ts = 0L;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", CHANNEL_ID_LAST_SENT_MESSAGE_TS, TABLE_CHANNEL, CHANNEL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{channel});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                ts = c.getLong(c.getColumnIndex(CHANNEL_ID_LAST_SENT_MESSAGE_TS));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return ts;
    }
    /**
     * Returns -1 for a null channel, a missing row or a failed query. incrementSentMessagesCount
     * builds on that value.
     */
    public synchronized int getSentMessagesCount(String channel){
        if(channel == null)
            return -1;

        int count = -1;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", CHANNEL_ID_SENT_MESSAGES_COUNT, TABLE_CHANNEL, CHANNEL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{channel});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                count = c.getInt(c.getColumnIndex(CHANNEL_ID_SENT_MESSAGES_COUNT));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return count;
    }
    /**
     * Reads the count, adds one and writes it back, all under this object's lock. With no row, the
     * count is -1, so the first call stores and returns 0. With a stored 4, it stores and returns
     * 5. Null or empty names return 0 and write nothing.
     */
    public synchronized int incrementSentMessagesCount(String channel){
        if(channel == null || channel.isEmpty())
            return 0;
        int sentMessagesCount = getSentMessagesCount(channel);
        // The existence check is separate from the count read, because -1 alone cannot show
        // whether the row is missing or the read failed.
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The pre-increment makes the returned value equal to the one written.
        cv.put(CHANNEL_ID_SENT_MESSAGES_COUNT, ++sentMessagesCount);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }

        return sentMessagesCount;
    }
    /**
     * Writes 0 to the sent count, creating the channel row when it is missing. Null or empty names
     * are ignored.
     */
    public synchronized void resetSentMessagesCount(String channel){
        if(channel == null || channel.isEmpty())
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CHANNEL_ID_SENT_MESSAGES_COUNT, 0);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }
    /**
     * Returns the stored seconds, clamped at zero: a stored -3 comes back as 0. A null channel, a
     * missing row or a failed query also give 0.
     */
    public synchronized int getTxSecondsUsed(String channel){
        if(channel == null)
            return 0;

        int seconds = 0;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", CHANNEL_ID_TX_SECONDS_USED, TABLE_CHANNEL, CHANNEL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{channel});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                seconds = c.getInt(c.getColumnIndex(CHANNEL_ID_TX_SECONDS_USED));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return seconds >= 0 ? seconds : 0;
    }
    /**
     * Writes 0 to the used seconds, creating the row when needed, so a later getTxSecondsUsed
     * returns 0.
     */
    public synchronized void resetTxSecondsUsed(String channel){
        if(channel == null || channel.isEmpty())
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CHANNEL_ID_TX_SECONDS_USED, 0L);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }
    /**
     * Only a null name is rejected here. An empty string is accepted as a key and creates a row,
     * unlike the counter setters above.
     */
    public synchronized void setChannelLastTs(String channel, Long lastTs){
        if(channel == null)
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A null lastTs is written as NULL, which clears any earlier value.
        cv.put(CHANNEL_LAST_TIMESTAMP, lastTs);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }

    /**
     * All three event fields are written together, so a null title or description clears the
     * stored one. getEventChannels later lists only rows whose event time is above 0, so passing 0
     * or null hides the event from that list.
     */
    public synchronized void setChannelEvent(String channel, Long eventTs, String title, String description){
        if(channel == null)
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CHANNEL_ID_EVENT, eventTs);
        cv.put(CHANNEL_ID_EVENT_TITLE, title);
        cv.put(CHANNEL_ID_EVENT_DESCRIPTION, description);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }

    /**
     * The poll id and data are written together on the channel row, which is created when missing.
     */
    public synchronized void setChannelPoll(String channel, int id, String data){
        if(channel == null)
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CHANNEL_ID_POLL_ID, id);
        cv.put(CHANNEL_ID_POLL_DATA, data);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }
    /**
     * Upserts the avatar id on the channel row. A null avatarId clears the stored one.
     */
    public synchronized void setChannelAvatarId(String channel, String avatarId) {
        if(channel == null)
            return;
        boolean hasChannel = hasChannel(channel);

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CHANNEL_ID_AVATAR_ID, avatarId);
        if(hasChannel)
            db.update(TABLE_CHANNEL, cv, CHANNEL_ID+"=?", new String[]{channel});
        else
        {
            cv.put(CHANNEL_ID, channel);
            db.insert(TABLE_CHANNEL, null, cv);
        }
    }

    /**
     * Returns null for a null channel, a missing row or a failed query.
     */
    public synchronized String getChannelAvatarId(String channel){
        if(channel == null)
            return null;

        String avatarId = null;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", CHANNEL_ID_AVATAR_ID, TABLE_CHANNEL, CHANNEL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{channel});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                avatarId = c.getString(c.getColumnIndex(CHANNEL_ID_AVATAR_ID));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return avatarId;
    }
    /**
     * Returns an empty string for a null channel, a missing row or a failed query. Otherwise it
     * returns whatever the poll data column holds.
     */
    public synchronized String getChannelPollData(String channel){
        if(channel == null)
            return "";

        String data = "";
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", CHANNEL_ID_POLL_DATA, TABLE_CHANNEL, CHANNEL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{channel});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                data = c.getString(c.getColumnIndex(CHANNEL_ID_POLL_DATA));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return data;
    }

    /**
     * Removes every membership row of the group. The group row itself stays in place.
     */
    public synchronized void deleteGroupMembers(String id){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_GROUP_USER, RELATION_ID + "=?", new String[]{id});
    }

    /**
     * Upserts by group id. An existing row is updated, matched by the id read back from it.
     * Otherwise the id is added and a new row inserted. Each listed column is overwritten with
     * whatever groupInfo holds.
     */
    public synchronized void saveGroup(GroupInfo groupInfo){
        GroupInfo existingGroup = getGroup(groupInfo.id);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(GROUP_COL_NAME, groupInfo.name);
        cv.put(GROUP_COL_AVATAR, groupInfo.avatarId);
        cv.put(GROUP_COL_MUTE, groupInfo.mute);
        cv.put(GROUP_COL_ISOWNER, groupInfo.owner);
        cv.put(GROUP_COL_ISADMIN, groupInfo.admin);
        cv.put(GROUP_COL_LOCKED, groupInfo.locked);
        cv.put(GROUP_COL_BROADCAST_MODE, groupInfo.broadcastMode);
        cv.put(GROUP_COL_BROADCAST_MODE_FOLLOWERS, groupInfo.broadcastModeWithFollowers);
        // The token column carries the group description, and getGroup reads it back into
        // description.
        cv.put(GROUP_COL_INVITE_TOKEN, groupInfo.getDescription());
        if(existingGroup != null)
        {
            db.update(TABLE_GROUPS, cv, GROUP_COL_ID+"=?", new String[]{existingGroup.id});
        }
        else
        {
            cv.put(GROUP_COL_ID, groupInfo.id);
            db.insert(TABLE_GROUPS, null, cv);
        }
    }

    /**
     * Sets only the locked flag. A group with no row gets one holding just its id and this flag,
     * with every other column NULL.
     */
    public synchronized void setGroupLocked(String groupId, boolean locked){
        GroupInfo existingGroup = getGroup(groupId);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(GROUP_COL_LOCKED, locked);
        if(existingGroup != null)
        {
            db.update(TABLE_GROUPS, cv, GROUP_COL_ID+"=?", new String[]{existingGroup.id});
        }
        else
        {
            cv.put(GROUP_COL_ID, groupId);
            db.insert(TABLE_GROUPS, null, cv);
        }
    }

    /**
     * Returns false for a missing group or a failed query. Only a stored 1 reads as locked.
     */
    public synchronized boolean isGroupLocked(String groupId){
        boolean locked = false;
        String query = String.format("SELECT %s FROM %s WHERE %s=?", GROUP_COL_LOCKED, TABLE_GROUPS, GROUP_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{groupId});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                locked = 1 == c.getInt(c.getColumnIndex(GROUP_COL_LOCKED));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return locked;
    }

    /**
     * Maps the first row with this id into a GroupInfo, or returns null when none exists. The id
     * column is not unique, so only the first match is read.
     */
    public synchronized GroupInfo getGroup(String groupId){

        String query = String.format("SELECT * FROM %s WHERE %s=?", TABLE_GROUPS, GROUP_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        GroupInfo user = null;
        try
        {
            c = db.rawQuery(query, new String[]{groupId});
            if(c.moveToFirst())
            {
                user = new GroupInfo();
                user.id = c.getString(c.getColumnIndex(GROUP_COL_ID));
                user.name = c.getString(c.getColumnIndex(GROUP_COL_NAME));
                user.avatarId = c.getString(c.getColumnIndex(GROUP_COL_AVATAR));
                user.description = c.getString(c.getColumnIndex(GROUP_COL_INVITE_TOKEN));
                // Every flag is compared with 1, so 0, NULL or other numbers read as false.
                user.mute = 1 == c.getInt(c.getColumnIndex(GROUP_COL_MUTE));
                user.admin = 1 == c.getInt(c.getColumnIndex(GROUP_COL_ISADMIN));
                user.owner = 1 == c.getInt(c.getColumnIndex(GROUP_COL_ISOWNER));
                user.locked = 1 == c.getInt(c.getColumnIndex(GROUP_COL_LOCKED));
                user.broadcastMode = 1 == c.getInt(c.getColumnIndex(GROUP_COL_BROADCAST_MODE));
                user.broadcastModeWithFollowers = 1 == c.getInt(c.getColumnIndex(GROUP_COL_BROADCAST_MODE_FOLLOWERS));

                c.close();
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return user;
    }

    /**
     * The nick is lowercased before the lookup. Every user setter in this class also lowercases
     * it, so lookups match regardless of the caller's letter case.
     */
    public synchronized boolean isBot(String nick){
        if(nick == null || nick.isEmpty())
            return false;

        boolean isBot = false;
        String query = String.format("SELECT %s FROM %s WHERE %s=?", USER_COL_IS_BOT, TABLE_USER, USER_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{nick.toLowerCase()});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                isBot = 1 == c.getInt(c.getColumnIndex(USER_COL_IS_BOT));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return isBot;
    }

    /** True when the user of this one-to-one chat is blocked. */
    public synchronized boolean isChatBlocked(String nick){
        if(nick == null || nick.isEmpty())
            return false;

        // Here the moveToFirst result alone guards the read. An unknown nick, an empty name or a
        // failed query all give false.
        boolean blocked = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s=?", USER_COL_BLOCKED, TABLE_USER, USER_COL_ID), new String[]{nick.toLowerCase()});
            if (c != null && c.moveToFirst()) {
                blocked = 1 == c.getInt(c.getColumnIndex(USER_COL_BLOCKED));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return blocked;
    }

    /**
     * Upsert on the user row, keyed by the lowercased nick. A user with no row gets one holding
     * the nick and this flag, and the other flag columns start at their declared default of 0.
     */
    public synchronized void setBot(String nick, boolean isBot){
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();

        // getUser re-enters this object's lock, so the existence check and the write below happen
        // without another caller of this instance in between.
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_IS_BOT, isBot);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }
    /**
     * Reads the chatting flag for the lowercased nick. It is false for unknown users or a failed
     * query.
     */
    public synchronized boolean isChatting(String nick){
        if(nick == null || nick.isEmpty())
            return false;

        boolean isChatting= false;
        String query = String.format("SELECT %s FROM %s WHERE %s=?", USER_COL_CHATTING, TABLE_USER, USER_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{nick.toLowerCase()});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                isChatting = 1 == c.getInt(c.getColumnIndex(USER_COL_CHATTING));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return isChatting;
    }
    /**
     * Same upsert as setBot, applied to the chatting flag.
     */
    public synchronized void setChatting(String nick, boolean isChatting){
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();

        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_CHATTING, isChatting);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }
    /**
     * Reads the flag column named irm_user for the lowercased nick. It is false when the user is
     * unknown or the query fails.
     */
    public synchronized boolean isIrmUser(String nick){
        if(nick == null || nick.isEmpty())
            return false;

        boolean isIrm = false;
        String query = String.format("SELECT %s FROM %s WHERE %s=?", USER_COL_IRM, TABLE_USER, USER_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{nick.toLowerCase()});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                isIrm = 1 == c.getInt(c.getColumnIndex(USER_COL_IRM));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return isIrm;
    }
    /**
     * Upserts the avatar id for the lowercased nick. A null avatarId clears the stored one.
     */
    public synchronized void setAvatarId(String nick, String avatarId) {
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_AVATAR_ID, avatarId);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }

    /**
     * Returns null for a null or empty nick, an unknown user or a failed query.
     */
    public synchronized String getAvatarId(String nick){
        if(nick == null || nick.isEmpty())
            return null;

        String avatarId = null;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", USER_COL_AVATAR_ID, TABLE_USER, USER_COL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{nick.toLowerCase()});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                avatarId = c.getString(c.getColumnIndex(USER_COL_AVATAR_ID));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return avatarId;
    }
    /**
     * Upserts the phone number on the user row. A null value clears it.
     */
    public synchronized void setPhoneNumber(String nick, String phoneNumber) {
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_PHONE_NUMBER, phoneNumber);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }

    /**
     * Same upsert as setBot, applied to the irm_user flag.
     */
    public synchronized void setIrmUser(String nick, boolean isIrm) {
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_IRM, isIrm);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }

    /**
     * The nick column is UNIQUE, so at most one row matches. User.fromCursor maps it, and null
     * means the user is unknown or the read failed.
     */
    public synchronized User getUser(String nick){
        if(nick == null || nick.isEmpty())
            return null;

        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_USER, USER_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        User user = null;
        try
        {
            c = db.rawQuery(query, new String[]{nick.toLowerCase()});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                user = User.fromCursor(c);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return user;
    }

    /**
     * Reads only the name column. It returns null for a null or empty nick, an unknown user or a
     * failed query.
     */
    public synchronized String getUserName(String nick){
        if(nick == null || nick.isEmpty())
            return null;

        String name = null;
        String query = String.format("SELECT %s FROM %s WHERE %s = ?", USER_COL_NAME, TABLE_USER, USER_COL_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{nick.toLowerCase()});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                name = c.getString(c.getColumnIndex(USER_COL_NAME));

            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return name;
    }

    /**
     * Upserts the display name. getChatList shows this name for one-to-one chats and falls back to
     * the nick when it is missing.
     */
    public synchronized void setUserName(String nick, String name){
        if(nick == null || nick.isEmpty())
            return;
        nick = nick.toLowerCase();

        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_NAME, name);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }

    /**
     * Upserts the blocked flag that isChatBlocked reads.
     */
    public synchronized void setBlocked(String nick, boolean isBlocked){
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_BLOCKED, isBlocked);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }

    /**
     * getMutualFollows lists only users whose follower and following flags are both 1, so this
     * flag and the one set by setFollowing work together.
     */
    public synchronized void setFollower(String nick, boolean isFollower){
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_FOLLOWER, isFollower);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }

    /**
     * Writes the other half of the mutual-follow pair used by getMutualFollows.
     */
    public synchronized void setFollowing(String nick, boolean isFollowing){
        if(nick == null || nick.isEmpty())
            return;

        nick = nick.toLowerCase();
        BaseChat user = getUser(nick);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(USER_COL_FOLLOWING, isFollowing);
        if(user != null)
        {
            db.update(TABLE_USER, cv, USER_COL_ID+"=?", new String[]{user.nick});
        }
        else
        {
            cv.put(USER_COL_ID, nick);
            db.insert(TABLE_USER, null, cv);
        }
    }
    public synchronized ReadReceipt getGroupMessageStatus(String groupId, long messageId, String nick)
    {
        ReadReceipt status = null;
        // The group id and nick are bound, and the message id is formatted in as an integer. Those
        // three values form the table's primary key, so at most one receipt matches, and null is
        // returned when it is absent.
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = ? AND %s = %d AND %s = ?",
                TABLE_GROUP_MESSAGE_STATUS,
                GROUP_MESSAGE_STATUS_GROUP_ID,
                GROUP_MESSAGE_STATUS_MESSAGE_ID,
                messageId,
                GROUP_MESSAGE_STATUS_NICK);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{groupId, nick});
            if (c.moveToFirst())
                status = ReadReceipt.fromCursor(c);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return status;
    }

    /**
     * Counts private messages across all chats whose status is below 5, whose media type is not 9
     * and whose direction is 2. A row with status 4, type 1 and direction 2 counts; one with
     * status 5 does not.
     */
    public synchronized int countPendingMedia(){
        String query = String.format(Locale.ENGLISH, "SELECT COUNT(*) AS count " +
                        "FROM %s " +
                        "WHERE %s < %d AND %s <> %d AND %s = %d",
                TABLE_PRIVATE_MESSAGE,
                MESSAGE_COL_STATUS, 5,
                MESSAGE_COL_CONTENT_MEDIA_TYPE, 9,
                MESSAGE_COL_DIRECTION, 2);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = db.rawQuery(query, null);
            // COUNT always yields one row, and the value is read through the alias named count.
            if (cursor.moveToFirst())
                count = cursor.getInt(cursor.getColumnIndex("count"));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

    /**
     * Same filter as countPendingMedia, narrowed to one chat by the bound target.
     */
    public synchronized int countPendingMessagesForUser(String chat){
        String query = String.format(Locale.ENGLISH, "SELECT COUNT(%s) AS count " +
                        "FROM %s " +
                        "WHERE %s=? AND %s < %d AND %s <> %d AND %s = %d",
                MESSAGE_COL_SEQUENCE,
                TABLE_PRIVATE_MESSAGE,
                MESSAGE_COL_TARGET_USER_ID,
                MESSAGE_COL_STATUS, 5,
                MESSAGE_COL_CONTENT_MEDIA_TYPE, 9,
                MESSAGE_COL_DIRECTION, 2);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;

        try
        {
            cursor = db.rawQuery(query, new String[]{chat});
            if(cursor.moveToFirst())
                count = cursor.getInt(cursor.getColumnIndex("count"));

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return count;

    }
    /**
     * Counts the messages that store exactly this media uri. A null uri binds as NULL, which
     * matches no row under "=", so the result is 0.
     */
    public synchronized int countPrivateMessagesByMediaUri(String mediaUri){
        String query = String.format("SELECT COUNT(%s) AS total FROM %s WHERE %s = ?",
                MESSAGE_COL_SEQUENCE, TABLE_PRIVATE_MESSAGE, MESSAGE_COL_MEDIA_URI);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try
        {
            cursor = db.rawQuery(query, new String[]{mediaUri});
            if(cursor != null)
                cursor.moveToFirst();

            if (cursor != null && cursor.getCount() > 0)
                count = cursor.getInt(cursor.getColumnIndex("total"));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return count;

    }
    /**
     * The seq is formatted into the SQL as an integer. The method returns the message with that
     * primary key, or null when it is absent or the read fails.
     */
    public synchronized ChatMessage getPrivateMessageBySeq(long seq){
        ChatMessage message = null;
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %d", TABLE_PRIVATE_MESSAGE, MESSAGE_COL_SEQUENCE, seq);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, null);
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                message = ChatMessage.fromCursor(c);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return message;
    }
    /**
     * Finds the first message in this chat carrying the given source id. addPrivateMessage uses it
     * to avoid storing the same message twice.
     */
    public synchronized ChatMessage getPrivateMessageBySource(long source_ID, String chat){
        ChatMessage message = null;
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %d AND %s = ?",
                TABLE_PRIVATE_MESSAGE,
                MESSAGE_COL_SOURCE_ID, source_ID,
                MESSAGE_COL_TARGET_USER_ID);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{chat});
            if (c != null)
                c.moveToFirst();
            if (c != null && c.getCount() > 0) {
                message = ChatMessage.fromCursor(c);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return message;
    }

    /**
     * Pages through a chat, ordered from oldest to newest. The inner query takes the newest limit
     * rows after skipping offset rows; the outer query reverses them. With seqs 1 to 10, a limit
     * of 3 and an offset of 2, the inner query picks 8, 7 and 6, and the method returns 6, 7, 8. A
     * null or empty chat gives an empty list.
     */
    public synchronized List<ChatMessage> getPrivateMessages(String chat, int limit, int offset){
        if(chat == null || chat.isEmpty())
            return new ArrayList<>();
        List<ChatMessage> chatList = new ArrayList<>();
        String query = String.format(Locale.ENGLISH, "SELECT R1.* FROM(SELECT * FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT %d OFFSET %d) AS R1 ORDER BY %s ASC",
                TABLE_PRIVATE_MESSAGE,
                MESSAGE_COL_TARGET_USER_ID,
                MESSAGE_COL_SEQUENCE, limit, offset, MESSAGE_COL_SEQUENCE);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(query, new String[]{chat});
            if(c.moveToFirst())
                do
                {
                    chatList.add(ChatMessage.fromCursor(c));
                }
                while (c.moveToNext());

            }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return chatList;
    }

    /**
     * Builds the conversation list: one entry per target, taken from its newest message, newest
     * first. Groups that have no messages at all are appended at the end.
     */
    public synchronized List<Conversation> getChatList(){
        // The IN subquery picks the highest seq per target, so each conversation contributes only
        // its latest row. Left joins on the target id attach the user name or the group's name,
        // mute and broadcast columns. The NewChat aliases keep the two name columns apart.
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s.%s AS %s, %s.%s AS %s, %s.%s AS %s, %s.%s AS %s FROM %s LEFT JOIN %s ON %s.%s = %s.%s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s.%s IN (SELECT MAX(%s) AS seq FROM %s GROUP BY %s ORDER BY %s DESC) ORDER BY %s DESC",

        MESSAGE_COL_SEQUENCE , // select
                MESSAGE_COL_IS_TARGET_GROUP,
                MESSAGE_COL_DIRECTION,
                MESSAGE_COL_STATUS,
                MESSAGE_COL_TIMESTAMP,
                MESSAGE_COL_CONTENT_MEDIA_TYPE,
                MESSAGE_COL_CONTENT,
                MESSAGE_COL_TARGET_USER_ID,
                MESSAGE_COL_SENDER_ID,
                TABLE_USER, USER_COL_NAME, COL_NEW_CHAT_USER_NAME, // select user name
                TABLE_GROUPS, GROUP_COL_NAME, COL_NEW_CHAT_GROUP_NAME, // select group name
                TABLE_GROUPS, GROUP_COL_MUTE, COL_NEW_CHAT_GROUP_MUTE, // select group mute mode
                TABLE_GROUPS, GROUP_COL_BROADCAST_MODE, COL_NEW_CHAT_GROUP_BROADCAST_MODE, // select group broadcast mode
                TABLE_PRIVATE_MESSAGE, // from messages
                TABLE_USER, TABLE_PRIVATE_MESSAGE, MESSAGE_COL_TARGET_USER_ID, TABLE_USER, USER_COL_ID, // left join with user
                TABLE_GROUPS, TABLE_PRIVATE_MESSAGE, MESSAGE_COL_TARGET_USER_ID, TABLE_GROUPS, GROUP_COL_ID,  // left join with group
                TABLE_PRIVATE_MESSAGE, MESSAGE_COL_SEQUENCE,// nested query
                MESSAGE_COL_SEQUENCE,
                TABLE_PRIVATE_MESSAGE,
                MESSAGE_COL_TARGET_USER_ID,
                MESSAGE_COL_SEQUENCE,
                MESSAGE_COL_SEQUENCE);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        List<Conversation> chatList = new ArrayList<>();
        try
        {
            c = db.rawQuery(query, null);
            if (c.moveToFirst())
                do {
                    Conversation chat = new Conversation();
                    chat.targetId = c.getString(c.getColumnIndex(MESSAGE_COL_TARGET_USER_ID));
                    // Only a stored 1 marks a group. Any other value takes the one-to-one branch.
                    chat.isGroup = 1 == c.getInt(c.getColumnIndex(MESSAGE_COL_IS_TARGET_GROUP));
                    if (chat.isGroup)
                    {
                        chat.name = c.getString(c.getColumnIndex(COL_NEW_CHAT_GROUP_NAME)); // get group name
                        chat.isMuted = 1 == c.getInt(c.getColumnIndex(COL_NEW_CHAT_GROUP_MUTE)); // get group mute mode
                        // For group targets, the broadcast-mode column fills isArchived.
                        chat.isArchived = 1 == c.getInt(c.getColumnIndex(COL_NEW_CHAT_GROUP_BROADCAST_MODE)); // get group broadcast mode
                        chat.type = Conversation.ConversationType.GROUP;
                    }
                    else
                    {
                        String name = c.getString(c.getColumnIndex(COL_NEW_CHAT_USER_NAME)); // get user name
                        // A one-to-one chat whose user has no stored name shows its target id.
                        // Target bob with no user name appears as bob.
                        chat.name = name == null ? chat.targetId : name;
                        chat.type = Conversation.ConversationType.CONVERSATION;

                    }
                    chat.sequence = c.getInt(c.getColumnIndex(MESSAGE_COL_SEQUENCE));
                    chat.status = c.getInt(c.getColumnIndex(MESSAGE_COL_STATUS));
                    // Only direction 1 is treated as outgoing. Every other value gives false.
                    chat.outgoing = c.getInt(c.getColumnIndex(MESSAGE_COL_DIRECTION)) == 1 ? true : false;
                    chat.kind = c.getInt(c.getColumnIndex(MESSAGE_COL_CONTENT_MEDIA_TYPE));
                    chat.text = c.getString(c.getColumnIndex(MESSAGE_COL_CONTENT));
                    chat.nick = c.getString(c.getColumnIndex(MESSAGE_COL_SENDER_ID));
                    chat.lastUpdate = c.getLong(c.getColumnIndex(MESSAGE_COL_TIMESTAMP));

                    chatList.add(chat);

                } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        // Groups without messages always come last, after the message-ordered entries. Only their
        // id, name, broadcast flag and group marker are set.
        chatList.addAll(getGroupsWithoutChats());

        return chatList;
    }

    /**
     * Lists groups that no message targets, sorted by group id in descending order.
     */
    public synchronized List<Conversation> getGroupsWithoutChats(){
        // The LEFT JOIN keeps every group, and a group with no message whose target equals its id
        // has NULL on the message side. The IS NULL filter keeps exactly those groups.
        String query = String.format("SELECT %s, %s, %s FROM %s LEFT JOIN %s ON %s.%s = %s.%s WHERE %s.%s IS NULL ORDER BY %s DESC",
                GROUP_COL_ID,
                GROUP_COL_NAME,
                GROUP_COL_BROADCAST_MODE,
                TABLE_GROUPS,
                TABLE_PRIVATE_MESSAGE,
                TABLE_PRIVATE_MESSAGE, MESSAGE_COL_TARGET_USER_ID, TABLE_GROUPS, GROUP_COL_ID,
                TABLE_PRIVATE_MESSAGE, MESSAGE_COL_TARGET_USER_ID,
                GROUP_COL_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        List<Conversation> chatList = new ArrayList<>();
        try {
            c = db.rawQuery(query, null);
            if (c.moveToFirst())
                do
                {
                    Conversation chat = new Conversation();
                    chat.targetId = c.getString(c.getColumnIndex(GROUP_COL_ID)); // get group id
                    chat.name = c.getString(c.getColumnIndex(GROUP_COL_NAME)); // get group name
                    chat.isArchived = 1 == c.getInt(c.getColumnIndex(GROUP_COL_BROADCAST_MODE)); // get group broadcast mode

                    chat.isGroup = true;

                    chatList.add(chat);
                }
                while (c.moveToNext());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return chatList;
    }

    /**
     * Replaces a group's member list. The group row is upserted, every old membership row removed,
     * and then one row inserted per nick, stored as given without lowercasing. An empty list
     * leaves the group with no members.
     */
    public synchronized void saveGroupWithMembers(GroupInfo groupInfo, List<String> members){
        saveGroup(groupInfo);
        deleteGroupMembers(groupInfo.id);
        for(String nick : members)
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues val = new ContentValues();

            val.put(RELATION_ID, groupInfo.id);
            val.put(RELATION_MEMBER, nick);
            try
            {
                // A nick listed twice clashes with the (group, nick) primary key, and no second
                // row is added. The loop continues with the next nick.
                db.insert(TABLE_GROUP_USER, null, val);
            }
            catch (SQLiteConstraintException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns true when this chat holds at least one message with direction 2 and a media type
     * from 10 through 11, inclusive at both ends.
     */
    public boolean hasMediaTypeRange(String nick){
        String query = String.format(Locale.ENGLISH, "SELECT COUNT(%s) AS total FROM %s WHERE %s = ? AND %s>=%d AND %s<=%d AND %s=%d",
                MESSAGE_COL_SEQUENCE,
                TABLE_PRIVATE_MESSAGE,
                MESSAGE_COL_TARGET_USER_ID,
                MESSAGE_COL_CONTENT_MEDIA_TYPE, 10,
                MESSAGE_COL_CONTENT_MEDIA_TYPE, 11,
                MESSAGE_COL_DIRECTION, 2);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int count = 0;
        try
        {
            cursor = db.rawQuery(query, new String[]{nick});
            if(cursor != null)
                cursor.moveToFirst();

            if (cursor != null && cursor.getCount() > 0)
                count = cursor.getInt(cursor.getColumnIndex("total"));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return count > 0;
    }

    public synchronized List<ChannelEntry> getEventChannels(){
        List<ChannelEntry> channelList = new ArrayList<>();
        // A NULL event time fails the > 0 test in SQL, so rows that never had an event are left
        // out, as are rows set to 0.
        String query = String.format("SELECT * FROM %s WHERE %s > 0", TABLE_CHANNEL, CHANNEL_ID_EVENT);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(query, null);
            if(c.moveToFirst())
                do
                {
                    ChannelEntry channel = new ChannelEntry();
                    channel.channelName = c.getString(c.getColumnIndex(CHANNEL_ID));
                    // The event time goes into createdAt, the title into summary, and the
                    // description into description.
                    channel.createdAt = c.getLong(c.getColumnIndex(CHANNEL_ID_EVENT));
                    channel.summary = c.getString(c.getColumnIndex(CHANNEL_ID_EVENT_TITLE));
                    channel.description = c.getString(c.getColumnIndex(CHANNEL_ID_EVENT_DESCRIPTION));
                    channelList.add(channel);
                }
                while (c.moveToNext());

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return channelList;
    }

    public synchronized ArrayList<User> getMutualFollows(){
        ArrayList<User> users = new ArrayList<>();

        // Both flags must equal 1. Results are sorted by name ascending, with SQLite placing NULL
        // names first.
        String query = String.format("SELECT * FROM %s WHERE %s=1 AND %s=1 ORDER BY %s ASC",
                TABLE_USER,
                USER_COL_FOLLOWER,
                USER_COL_FOLLOWING,
                USER_COL_NAME);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(query, null);
            if(c.moveToFirst())
                do
                {
                    User chat =  User.fromCursor(c);
                    // Each returned user has kind set to 1 before it is added.
                    chat.kind = 1;
                    users.add(chat);
                }
                while (c.moveToNext());

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return users;
    }

    /**
     * Returns the users of a group in the order the membership rows come back. Each nick is
     * resolved through getUser, which re-enters this lock. A member with no user row adds null to
     * the list.
     */
    public synchronized List<User> getGroupMembers(String id){
        List<User> members = new ArrayList<>();

        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_GROUP_USER, RELATION_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(query, new String[]{id});
            if(c.moveToFirst())
                do
                {
                    String nick = c.getString(c.getColumnIndex(RELATION_MEMBER));
                    User user = getUser(nick);
                    members.add(user);
                }
                while (c.moveToNext());

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return members;
    }

    /**
     * Removes the media row with this id. An unknown id changes nothing.
     */
    public synchronized void deleteMedia(String id){
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = String.format("%s=?", MEDIA_ID);
        db.delete(TABLE_MEDIA, whereClause, new String[]{id});
    }

    /**
     * The id column is UNIQUE, so at most one row matches. The method returns null when it is
     * missing or the read fails.
     */
    public synchronized MediaUploadItem getMedia(String id){
        String query = String.format("SELECT * FROM %s WHERE %s=?", TABLE_MEDIA, MEDIA_ID);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        MediaUploadItem mediaSource = null;
        try
        {
            cursor = db.rawQuery(query, new String[]{id});
            if(cursor.moveToFirst()) {
                mediaSource = new MediaUploadItem();
                // The id column is mapped to path, the awsid column to fileName and the channel
                // column to remoteId.
                mediaSource.path = cursor.getString(cursor.getColumnIndex(MEDIA_ID));
                mediaSource.fileName = cursor.getString(cursor.getColumnIndex(MEDIA_AWSID));
                mediaSource.name = cursor.getString(cursor.getColumnIndex(MEDIA_NAME));
                mediaSource.remoteId = cursor.getString(cursor.getColumnIndex(MEDIA_CHANNEL));
                mediaSource.duration = cursor.getInt(cursor.getColumnIndex(MEDIA_DURATION));
                mediaSource.setKind (cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE)));
                mediaSource.setState(cursor.getInt(cursor.getColumnIndex(MEDIA_STATUS)));
                mediaSource.createdAt = cursor.getLong(cursor.getColumnIndex(MEDIA_TIMESTAMP));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return mediaSource;
    }


    /**
     * Stores the enum's ordinal, so reordering the UploadState constants would change the meaning
     * of rows already saved. When the id has no row, nothing is written; unlike the user and
     * channel setters, this method never inserts.
     */
    public synchronized void setMediaStatus(String id, MediaUploadItem.UploadState status){
        MediaUploadItem media = getMedia(id);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MEDIA_STATUS, status.ordinal());
        if(media != null)
        {
            db.update(TABLE_MEDIA, cv, MEDIA_ID+"=?", new String[]{media.path});
        }
    }

    /**
     * Writes the awsid column only when the media row already exists. An unknown id is ignored.
     */
    public synchronized void setMediaAwsId(String id, String mediaFilename){
        MediaUploadItem media = getMedia(id);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MEDIA_AWSID, mediaFilename);
        if(media != null)
        {
            db.update(TABLE_MEDIA, cv, MEDIA_ID+"=?", new String[]{media.path});
        }
    }

    /**
     * When the message has a nonzero source id, direction 2 and a media type other than 9, an
     * existing row with that source id in the same chat is reused. Its seq is returned and nothing
     * is inserted. Otherwise a new row is inserted and its seq returned; insert returns -1 if
     * SQLite rejects the row, for example when a null target meets the NOT NULL column.
     */
    public synchronized long addPrivateMessage(ChatMessage message){
        if(message.sourceId != 0 && message.direction == 2 && message.mediaType != 9) {
            ChatMessage existingMessage = getPrivateMessageBySource(message.sourceId, message.targetUser);
            if(existingMessage != null)
                return existingMessage.sequence;
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();

        val.put(MESSAGE_COL_SOURCE_ID, message.sourceId);
        val.put(MESSAGE_COL_IS_TARGET_GROUP, message.isGroup);
        val.put(MESSAGE_COL_TARGET_USER_ID, message.targetUser);
        val.put(MESSAGE_COL_SENDER_ID, message.sender);
        val.put(MESSAGE_COL_CONTENT, message.message);
        val.put(MESSAGE_COL_DIRECTION, message.direction);
        val.put(MESSAGE_COL_STATUS, message.status);
        val.put(MESSAGE_COL_TIMESTAMP, message.timestamp);
        // Null fields are skipped, so those columns simply stay NULL in the new row.
        if(message.thumbUri != null)
            val.put(MESSAGE_COL_MEDIA_THUMB_URI, message.thumbUri);
        if(message.mediaUri != null)
            val.put(MESSAGE_COL_MEDIA_URI, message.mediaUri);
        val.put(MESSAGE_COL_CONTENT_MEDIA_TYPE, message.mediaType);
        val.put(MESSAGE_COL_MEDIA_DOWNLOADED, message.mediaDownloaded);
        val.put(MESSAGE_COL_MEDIA_RECORDED, message.mediaRecorded);
        val.put(MESSAGE_COL_MEDIA_DURATION, message.mediaDuration);
        val.put(MESSAGE_COL_MEDIA_SIZE, message.mediaSize);
        if(message.proposalHref != null)
            val.put(MESSAGE_COL_PROPOSAL_HREF, message.proposalHref);
        if(message.proposalPrice != null)
            val.put(MESSAGE_COL_PROPOSAL_PRICE, message.proposalPrice);
        if(message.optionalText1 != null)
            val.put(MESSAGE_COL_OPTIONAL_TEXT_1, message.optionalText1);
        if(message.optionalText2 != null)
            val.put(MESSAGE_COL_OPTIONAL_TEXT_2, message.optionalText2);
        if(message.optionalText3 != null)
            val.put(MESSAGE_COL_OPTIONAL_TEXT_3, message.optionalText3);
        if(message.optionalText4 != null)
            val.put(MESSAGE_COL_OPTIONAL_TEXT_4, message.optionalText4);
        if(message.optionalText5 != null)
            val.put(MESSAGE_COL_OPTIONAL_TEXT_5, message.optionalText5);
        val.put(MESSAGE_COL_NOTICE, message.notice);
        if(message.fileId != null)
            val.put(MESSAGE_COL_FILE_ID, message.fileId);
        if(message.mediaOnlineUrl != null)
            val.put(MESSAGE_COL_MEDIA_ONLINE_URL, message.mediaOnlineUrl);
        val.put(MESSAGE_COL_FROM_WEB_CHAT, message.fromWebChat);
        if(message.webCode != null)
            val.put(MESSAGE_COL_WEB_CHAT_CODE, message.webCode);
        val.put(MESSAGE_COL_WEB_CHAT_PUSH_MESSAGE_ID, message.webPushSeq);
        // insert returns the new rowid, which is the seq column. Because seq is AUTOINCREMENT,
        // values from deleted rows are never handed out again.
        long seq = db.insert(TABLE_PRIVATE_MESSAGE, null, val);
        Log.d("CHATLOG", "addPrivateMessage ADDED: sourceid"+message.sourceId+" - seq: "+seq);
        return seq;
    }

    /**
     * Marks a message's media as present. The uri, the downloaded size and a downloaded flag of 1
     * are written to the row with this seq.
     */
    public synchronized void setMediaDownloaded(long seq, String uri, long downloadedSize){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COL_MEDIA_URI, uri);
        cv.put(MESSAGE_COL_MEDIA_SIZE, downloadedSize);
        cv.put(MESSAGE_COL_MEDIA_DOWNLOADED, true);
        // The seq is bound as text. SQLite applies numeric affinity when comparing it with the
        // INTEGER seq column, so "12" matches seq 12.
        db.update(TABLE_PRIVATE_MESSAGE, cv, MESSAGE_COL_SEQUENCE+" =?", new String[]{String.valueOf(seq)});
    }

    /**
     * Overwrites the status unconditionally, so it can also lower it. updateStatusBefore only ever
     * raises it.
     */
    public synchronized void setPrivateMessageStatus(long seq, int status){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COL_STATUS, status);
        db.update(TABLE_PRIVATE_MESSAGE, cv, MESSAGE_COL_SEQUENCE+" =?", new String[]{String.valueOf(seq)});
    }

    // this statement will update the status according to seq, only if the new status is higher than previous
    public synchronized void updateStatusBefore(long seq, int status){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COL_STATUS, status);
        // The new status is formatted into the where clause. With a stored status of 3, a call
        // with 2 matches no row and changes nothing, while a call with 4 updates it.
        db.update(TABLE_PRIVATE_MESSAGE, cv, MESSAGE_COL_SEQUENCE + " =? AND " + MESSAGE_COL_STATUS + " < " + status, new String[]{String.valueOf(seq)});
    }

    /**
     * Sets the file id on one message by seq. An unknown seq changes nothing.
     */
    public synchronized void setPrivateMessageFileId(long seq, String fileId){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COL_FILE_ID, fileId);
        db.update(TABLE_PRIVATE_MESSAGE, cv, MESSAGE_COL_SEQUENCE + " =?", new String[]{String.valueOf(seq)});
    }


    /**
     * Replaces the text of one message by seq. Its other columns are untouched.
     */
    public synchronized void setPrivateMessageText(long seq, String text){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COL_CONTENT, text);
        db.update(TABLE_PRIVATE_MESSAGE, cv, MESSAGE_COL_SEQUENCE+" =?", new String[]{String.valueOf(seq)});
    }

    public synchronized void deletePrivateMessage(long seq) {
        SQLiteDatabase db = getWritableDatabase();
        // The seq is formatted with Locale.ENGLISH, so the bound text uses ASCII digits on every
        // device locale.
        String[] whereArgs = {String.format(Locale.ENGLISH, "%d", seq)};

        try{
            db.delete(TABLE_PRIVATE_MESSAGE, MESSAGE_COL_SEQUENCE + "=?", whereArgs);
        } catch (SQLiteException e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * The file column is not unique, so the loop maps every row for this path and keeps the last
     * one. The method returns null when none exists or the read fails.
     */
    public synchronized FileEntry getFileTransfer(String path){
        FileEntry fileEntry = null;
        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_FILE_TRANSFER, FILE_TRANSFER_COL_PATH);
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try{
            c = db.rawQuery(query, new String[]{path});
            if(c.moveToFirst()) {
                do{
                    String fileName = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_PATH));
                    String fileTitle = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_FILE_NAME));
                    String hash = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_FILE_ID));
                    long dateAdded = c.getLong(c.getColumnIndex(FILE_TRANSFER_COL_DATE_ADDED_TS));
                    long expirationDate = c.getLong(c.getColumnIndex(FILE_TRANSFER_COL_EXPIRATION_DATE_TS));
                    fileEntry = new FileEntry(fileTitle, fileName, hash, dateAdded, expirationDate);
                }
                while (c.moveToNext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (c != null)
                c.close();
        }
        return fileEntry;
    }

    public synchronized List<FileEntry> getExpiredFileTransfers(long currentTs){
        List<FileEntry> fileTransfers = new ArrayList<>();
        // The comparison is strict and the timestamp is formatted in as an integer. With currentTs
        // 1000, an expiration of 999 is returned and one of 1000 is not. NULL expirations never
        // match.
        String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s < %d", TABLE_FILE_TRANSFER, FILE_TRANSFER_COL_EXPIRATION_DATE_TS, currentTs);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(query, null);
            if(c.moveToFirst())
                do
                {
                    String fileName = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_PATH));
                    String fileTitle = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_FILE_NAME));
                    String hash = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_FILE_ID));
                    long dateAdded = c.getLong(c.getColumnIndex(FILE_TRANSFER_COL_DATE_ADDED_TS));
                    long expirationDate = c.getLong(c.getColumnIndex(FILE_TRANSFER_COL_EXPIRATION_DATE_TS));

                    fileTransfers.add(new FileEntry(fileTitle, fileName, hash, dateAdded, expirationDate));
                }
                while (c.moveToNext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return fileTransfers;
    }
    /**
     * Returns every file-transfer row. An empty table or a failed query gives an empty list.
     */
    public synchronized List<FileEntry> getFileTransfers(){
        List<FileEntry> fileTransfers = new ArrayList<>();
        String query = String.format("SELECT * FROM %s", TABLE_FILE_TRANSFER);

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(query, null);
            if(c.moveToFirst())
                do
                {
                    String fileName = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_PATH));
                    String fileTitle = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_FILE_NAME));
                    String hash = c.getString(c.getColumnIndex(FILE_TRANSFER_COL_FILE_ID));
                    long dateAdded = c.getLong(c.getColumnIndex(FILE_TRANSFER_COL_DATE_ADDED_TS));
                    long expirationDate = c.getLong(c.getColumnIndex(FILE_TRANSFER_COL_EXPIRATION_DATE_TS));
                    fileTransfers.add(new FileEntry(fileTitle, fileName, hash, dateAdded, expirationDate));
                }
                while (c.moveToNext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return fileTransfers;
    }

    /**
     * Returns false for a null path or a failed query. Otherwise it returns true when at least one
     * row has this file path.
     */
    public synchronized boolean hasFileTransfer(String path){
        if(path == null)
            return false;
        boolean status;

        String query = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_FILE_TRANSFER, FILE_TRANSFER_COL_PATH);
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{path});
            if (c != null)
                c.moveToFirst();
            status = c != null && c.getCount() > 0;
        } catch (Exception e)
        {
            e.printStackTrace();
            status = false;
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return status;
    }

    /**
     * The name selects the per-account file chosen in init. The null factory gives the default
     * cursor type.
     */
    public ChatDatabase(Context context, String name) {
        super(context, name, null, VERSION);
    }

    /**
     * Runs once, when the file does not exist yet. All ten tables are created, then the indexes in
     * two separately guarded steps, so a failure in the first still lets the second run. Index
     * errors are logged, and the database still opens.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_TABLE_USER);
        database.execSQL(DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
        database.execSQL(DATABASE_CREATE_TABLE_INVITE);
        database.execSQL(DATABASE_CREATE_TABLE_GROUPS);
        database.execSQL(DATABASE_CREATE_TABLE_GROUP_MEMBERS);
        database.execSQL(DATABASE_CREATE_TABLE_USER_SETTINGS);
        database.execSQL(DATABASE_CREATE_TABLE_MEDIA);
        database.execSQL(DATABASE_CREATE_TABLE_GROUP_MESSAGE_STATUS);
        database.execSQL(DATABASE_CREATE_TABLE_CHANNEL);
        database.execSQL(DATABASE_CREATE_TABLE_FILE_TRANSFER);

        // create indices
        try
        {
            ChatMediaUtils.createIndexes(database);
        } catch (SQLiteException ex)
        {
            ex.printStackTrace();
            Log.w("DATABASELOG", ex.getMessage());
        }

        try
        {
            ChatMediaUtils.createSecondaryIndexes(database);
        } catch (SQLiteException ex)
        {
            ex.printStackTrace();
            Log.w("DATABASELOG", ex.getMessage());
        }
    }

    /**
     * Drops and rebuilds every table except settings. The settings table is rebuilt too only when
     * cleanSettings is true. A null database is replaced by this helper's writable one.
     */
    public synchronized void recreateDatabase(SQLiteDatabase database, boolean cleanSettings)
    {
        // this method is used to clean every user related data

        if(database == null){
            database = getWritableDatabase();
        }

        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_USER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MESSAGE_STATUS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_TRANSFER);

        database.execSQL(DATABASE_CREATE_TABLE_USER);
        database.execSQL(DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
        database.execSQL(DATABASE_CREATE_TABLE_INVITE);
        database.execSQL(DATABASE_CREATE_TABLE_GROUPS);
        database.execSQL(DATABASE_CREATE_TABLE_GROUP_MEMBERS);
        database.execSQL(DATABASE_CREATE_TABLE_MEDIA);
        database.execSQL(DATABASE_CREATE_TABLE_GROUP_MESSAGE_STATUS);
        database.execSQL(DATABASE_CREATE_TABLE_CHANNEL);
        database.execSQL(DATABASE_CREATE_TABLE_FILE_TRANSFER);

        // recreate primary indices
        try
        {
            // The existing indexes are dropped before createIndexes runs, so the create step
            // starts from a clean set.
            ChatMediaUtils.dropIndexes(database);
            ChatMediaUtils.createIndexes(database);
        } catch (SQLiteException ex)
        {
            ex.printStackTrace();
            Log.w("DATABASELOG", ex.getMessage());
        }

        // recreate secondary indices
        try
        {
            Log.v("DATABASELOG", "start deleteIndexes");
            // index_file is dropped by name before the secondary indexes are created again.
            database.execSQL("DROP INDEX IF EXISTS index_file");
            Log.v("DATABASELOG", "deleteIndexes success");
            ChatMediaUtils.createSecondaryIndexes(database);
        } catch (SQLiteException ex)
        {
            ex.printStackTrace();
            Log.w("DATABASELOG", ex.getMessage());
        }

        if(cleanSettings)
        {
            // drop and recreate the settings table
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
            // The settings table is rebuilt empty, so every stored setting, including
            // last_update_relations, is gone.
            database.execSQL(DATABASE_CREATE_TABLE_USER_SETTINGS);
        }
        else
        {
            // only reset the relations update setting
            deleteSetting("last_update_relations");
        }
    }

    /**
     * A file whose version is above VERSION has every table dropped, settings included. onCreate
     * then rebuilds the current schema, so no data survives a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INVITE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_USER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_MESSAGE_STATUS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_TRANSFER);

        onCreate(database);
    }

    /**
     * Applies each step whose target version lies above oldVersion and at or below newVersion, in
     * ascending order. Moving from 30 to 51 runs the steps for 31 through 51 and skips 21 through
     * 30. Each step tries an ALTER TABLE or CREATE TABLE. If SQLite rejects it, the error and the
     * table's drop and create SQL go to MigrationHelper.recreateTable.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("DBLOG", "oldVersion: "+oldVersion +" newVersion: "+newVersion);

        // versions older than 20 are rebuilt from scratch
        if(oldVersion < 20)
        {
            // cleanSettings is true here, so the settings table is rebuilt too, and nothing from
            // such an old file is kept.
            recreateDatabase(database, true);
            return;
        }

        // upgrades
        if(newVersion >= 21 && oldVersion < 21)
        {
            try {

                database.execSQL("ALTER TABLE "+TABLE_USER+" ADD COLUMN "+USER_COL_PHONE_NUMBER+" TEXT");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_USER, DATABASE_CREATE_TABLE_USER);
                // This runs through the database passed in, because SQLiteOpenHelper does not
                // allow getWritableDatabase to be called from inside onUpgrade. Removing
                // last_update_relations follows a rebuild of the user table.
                database.delete(TABLE_SETTINGS, SETTING_KEY + "=?", new String[]{"last_update_relations"});
            }
        }

        if(newVersion >= 22 && oldVersion < 22)
        {
            try {
                database.execSQL("ALTER TABLE "+TABLE_GROUPS+" ADD COLUMN "+GROUP_COL_BROADCAST_MODE+" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+TABLE_GROUPS+" ADD COLUMN "+GROUP_COL_BROADCAST_MODE_FOLLOWERS+" INTEGER DEFAULT 0");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_GROUPS, DATABASE_CREATE_TABLE_GROUPS);
            }
        }

        if(newVersion >= 23 && oldVersion < 23)
        {
            try {
                // The media table is dropped and recreated outright, so any media rows from before
                // this step are discarded.
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA);
                database.execSQL(DATABASE_CREATE_TABLE_MEDIA);
            }
            catch (SQLiteException e)
            {
                e.printStackTrace();
            }
        }

        if(newVersion >= 24 && oldVersion < 24)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_PROPOSAL_HREF + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_PROPOSAL_PRICE + " TEXT");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }

        }

        if(newVersion >= 25 && oldVersion < 25)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_AWSID + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_STATUS + " INTEGER");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_MEDIA, DATABASE_CREATE_TABLE_MEDIA);
            }

        }

        if(newVersion >= 26 && oldVersion < 26)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_OPTIONAL_TEXT_1 + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_OPTIONAL_TEXT_2 + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_OPTIONAL_TEXT_3 + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_OPTIONAL_TEXT_4 + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_OPTIONAL_TEXT_5 + " TEXT");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }

        }

        if(newVersion >= 27 && oldVersion < 27)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_NOTICE + " INTEGER DEFAULT 0");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }

        }

        if(newVersion >= 28 && oldVersion < 28)
        {
            try {
                // The group message status table first appears at 28. If creating it fails, its
                // drop and create SQL go to MigrationHelper.recreateTable.
                database.execSQL(DATABASE_CREATE_TABLE_GROUP_MESSAGE_STATUS);
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_GROUP_MESSAGE_STATUS, DATABASE_CREATE_TABLE_GROUP_MESSAGE_STATUS);
            }

        }

        if(newVersion >= 29 && oldVersion < 29)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_FILE_ID + " TEXT");

            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }

        }


        if(newVersion >= 30 && oldVersion < 30)
        {
            try {
                // The channel table first appears at 30. Later steps, from 31 up to 50, add
                // columns to it.
                database.execSQL(DATABASE_CREATE_TABLE_CHANNEL);
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_CHANNEL, DATABASE_CREATE_TABLE_CHANNEL);
            }
        }
        if(newVersion >= 31 && oldVersion < 31)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_CHANNEL + " ADD COLUMN " + CHANNEL_ID_FEATURED_ID + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_CHANNEL + " ADD COLUMN " + CHANNEL_ID_AVATAR_ID + " TEXT");

            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_CHANNEL, DATABASE_CREATE_TABLE_CHANNEL);
            }

        }

        if(newVersion >= 32 && oldVersion < 32)
        {
            // added group id and is group columns to invites
            try {
                database.execSQL("ALTER TABLE " + TABLE_INVITE + " ADD COLUMN " + INVITE_GROUP_ID + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_INVITE + " ADD COLUMN " + INVITE_IS_GROUP + " INTEGER");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_INVITE, DATABASE_CREATE_TABLE_INVITE);
            }
        }

        if(newVersion >= 33 && oldVersion < 33)
        {
            try {
                database.execSQL("ALTER TABLE " + TABLE_MEDIA + " ADD COLUMN " + MEDIA_CHANNEL + " TEXT");
            }
            catch (SQLiteException e)
            {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_MEDIA, DATABASE_CREATE_TABLE_MEDIA);
            }

        }

        if(newVersion >= 34 && oldVersion < 34)
        {
            // added bot flag
            try {
                database.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN " + USER_COL_IS_BOT + " INTEGER DEFAULT 0");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_USER, DATABASE_CREATE_TABLE_USER);
                // Same cleanup as the step for 21, after a user-table rebuild at 34.
                database.delete(TABLE_SETTINGS, SETTING_KEY + "=?", new String[]{"last_update_relations"});
            }
        }

        if(newVersion >= 35 && oldVersion < 35)
        {
            // added online media url
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_MEDIA_ONLINE_URL + " TEXT");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }
        }

        if(newVersion >= 36 && oldVersion < 36)
        {
            // added is from web chat
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_FROM_WEB_CHAT + " INTEGER DEFAULT 0");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }
        }

        if(newVersion >= 37 && oldVersion < 37)
        {
            // added web chat push message id and web chat code
            try {
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_WEB_CHAT_PUSH_MESSAGE_ID + " INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE " + TABLE_PRIVATE_MESSAGE + " ADD COLUMN " + MESSAGE_COL_WEB_CHAT_CODE + " TEXT");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE, DATABASE_CREATE_TABLE_PRIVATE_MESSAGE);
            }
        }

        // This range is wider than one version. Any start below 43 with a target of 38 or more
        // runs it, for example from 37 or from 42, and only createIndexes is called.
        if (newVersion >= 38 && oldVersion < 43) {
            try {
                Log.w("DATABASELOG", "createIndexes: oldVersion: " + oldVersion + " - newVersion: " + newVersion);
                ChatMediaUtils.createIndexes(database);
            } catch (SQLiteException ex) {
                ex.printStackTrace();
                Log.w("DATABASELOG", ex.getMessage());
            }
        }

        if(newVersion >= 44 && oldVersion < 44)
        {
            try {
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_EVENT+" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_EVENT_TITLE+" TEXT");
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_EVENT_DESCRIPTION+" TEXT");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_CHANNEL, DATABASE_CREATE_TABLE_CHANNEL);
            }
        }

        if(newVersion >= 45 && oldVersion < 45)
        {
            // added invite token column
            try{
                database.execSQL("ALTER TABLE "+ TABLE_GROUPS+" ADD COLUMN "+GROUP_COL_INVITE_TOKEN+" TEXT");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_GROUPS, DATABASE_CREATE_TABLE_GROUPS);
            }
        }

        if(newVersion >= 46 && oldVersion < 46)
        {
            // added quiz and poll columns
            try{
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+ CHANNEL_ID_QUIZ_ID +" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_QUIZ_DATA+" TEXT");

                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_POLL_ID+" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_POLL_DATA+" TEXT");
            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_CHANNEL, DATABASE_CREATE_TABLE_CHANNEL);
            }
        }

        if(newVersion >= 47 && oldVersion < 47)
        {
            // added user away since and lives
            try{
                database.execSQL("ALTER TABLE "+ TABLE_USER+" ADD COLUMN "+USER_COL_AWAY_SINCE+" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+ TABLE_USER+" ADD COLUMN "+USER_COL_LIVES+" INTEGER DEFAULT 0");

            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_USER, DATABASE_CREATE_TABLE_USER);
                // A failed user-table change at 47 also removes last_update_relations from the
                // settings table.
                database.delete(TABLE_SETTINGS, SETTING_KEY + "=?", new String[]{"last_update_relations"});
            }
        }


        if(newVersion >= 49 && oldVersion < 49)
        {
            // added sent messages and used tx seconds
            try{
                // Step 49 adds four channel columns, all with DEFAULT 0, so existing rows and rows
                // inserted later start at 0.
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_SENT_MESSAGES_COUNT+" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_LAST_SENT_MESSAGE_TS+" INTEGER DEFAULT 0");

                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_TX_SECONDS_USED+" INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_LAST_TX+" INTEGER DEFAULT 0");

            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_CHANNEL, DATABASE_CREATE_TABLE_CHANNEL);
            }
        }

        if(newVersion >= 50 && oldVersion < 50)
        {
            try{
                database.execSQL("ALTER TABLE "+ TABLE_CHANNEL+" ADD COLUMN "+CHANNEL_ID_UNSUBSCRIBED+" INTEGER DEFAULT 0");

            } catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_CHANNEL, DATABASE_CREATE_TABLE_CHANNEL);
            }
        }

        if(newVersion >= 51 && oldVersion < 51)
        {
            try{
                // The file-transfer table first appears at 51. The secondary indexes are built
                // right after it, as onCreate does for a new file.
                database.execSQL(DATABASE_CREATE_TABLE_FILE_TRANSFER);
            }
            catch (SQLiteException e) {
                MigrationHelper.recreateTable(e, database, "DROP TABLE IF EXISTS "+TABLE_FILE_TRANSFER, DATABASE_CREATE_TABLE_FILE_TRANSFER);
            }

            try
            {
                ChatMediaUtils.createSecondaryIndexes(database);
            } catch (SQLiteException ex)
            {
                ex.printStackTrace();
                Log.w("DATABASELOG", ex.getMessage());
            }
        }
    }

    /**
     * Column names of the user table. Every setter stores nick lowercased, and nick is UNIQUE in
     * the create statement.
     */
    public interface UserColumns {
        String USER_COL_ID = "nick";
        String USER_COL_NAME = "name";
        String USER_COL_AVATAR_ID = "avatar_id";
        String USER_COL_PHONE_NUMBER = "phone_number";
        String USER_COL_FOLLOWING = "following";
        String USER_COL_FOLLOWER = "follower";
        String USER_COL_BLOCKED = "blocked";
        String USER_COL_IRM = "irm_user";
        String USER_COL_CHATTING = "chatting";
        String USER_COL_LAST_UPDATE = "last_update";
        String USER_COL_IS_BOT = "is_bot";
        String USER_COL_AWAY_SINCE = "away_since";
        String USER_COL_LIVES = "lives";
    }

    /**
     * Column names of the private message table. seq is the AUTOINCREMENT primary key that the
     * message methods take as their id.
     */
    public interface MessageColumns {
        String MESSAGE_COL_SEQUENCE = "seq";
        String MESSAGE_COL_SOURCE_ID = "source_id";
        String MESSAGE_COL_IS_TARGET_GROUP = "is_group";
        String MESSAGE_COL_TARGET_USER_ID = "target_user";
        String MESSAGE_COL_SENDER_ID = "sender";
        String MESSAGE_COL_CONTENT = "message";
        String MESSAGE_COL_STATUS = "status";
        String MESSAGE_COL_DIRECTION = "direction";
        String MESSAGE_COL_TIMESTAMP = "timestamp";
        String MESSAGE_COL_MEDIA_THUMB_URI = "media_thumb_uri";
        String MESSAGE_COL_MEDIA_URI = "media_uri";
        String MESSAGE_COL_CONTENT_MEDIA_TYPE = "media_type";
        String MESSAGE_COL_MEDIA_DOWNLOADED = "media_downloaded";
        String MESSAGE_COL_MEDIA_RECORDED = "media_recorded";
        String MESSAGE_COL_MEDIA_DURATION = "media_duration";
        String MESSAGE_COL_MEDIA_SIZE = "media_size";
        String MESSAGE_COL_PROPOSAL_HREF = "proposal_href";
        String MESSAGE_COL_PROPOSAL_PRICE = "proposal_price";
        String MESSAGE_COL_OPTIONAL_TEXT_1 = "optional_text_1";
        String MESSAGE_COL_OPTIONAL_TEXT_2 = "optional_text_2";
        String MESSAGE_COL_OPTIONAL_TEXT_3 = "optional_text_3";
        String MESSAGE_COL_OPTIONAL_TEXT_4 = "optional_text_4";
        String MESSAGE_COL_OPTIONAL_TEXT_5 = "optional_text_5";
        String MESSAGE_COL_NOTICE = "notice";
        String MESSAGE_COL_FILE_ID = "file_id";
        String MESSAGE_COL_MEDIA_ONLINE_URL = "media_online_url";
        String MESSAGE_COL_FROM_WEB_CHAT = "from_web_chat";
        String MESSAGE_COL_WEB_CHAT_CODE = "web_code";
        String MESSAGE_COL_WEB_CHAT_PUSH_MESSAGE_ID = "web_push_seq";
    }

    /**
     * Column names of the invite table. Several values, such as message and is_group, match column
     * names in other tables, but they are only ever used against the invite table.
     */
    public interface InviteColumns {
        String INVITE_ID = "id";
        String INVITE_SOURCE = "source";
        String INVITE_CHANNEL = "channel";
        String INVITE_PASSWORD = "password";
        String INVITE_TOPIC = "topic";
        String INVITE_MESSAGE = "message";
        String INVITE_STATUS = "status";
        String INVITE_TYPE = "type";
        String INVITE_TIMESTAMP = "timestamp";
        String INVITE_GROUP_ID = "group_id";
        String INVITE_IS_GROUP = "is_group";
    }

    /**
     * Column names of the groups table. The token column holds the group description in saveGroup
     * and getGroup.
     */
    public interface GroupColumns {
        String GROUP_COL_ID = "id";
        String GROUP_COL_NAME = "name";
        String GROUP_COL_AVATAR = "avatar";
        String GROUP_COL_MUTE = "mute";
        String GROUP_COL_ISOWNER = "owner";
        String GROUP_COL_ISADMIN = "admin";
        String GROUP_COL_LOCKED = "locked";
        String GROUP_COL_BROADCAST_MODE = "broadcast";
        String GROUP_COL_BROADCAST_MODE_FOLLOWERS = "broadcast_followers";
        String GROUP_COL_INVITE_TOKEN = "token";
    }

    /**
     * Columns of the group membership table, whose primary key is the pair of group id and nick.
     */
    public interface GroupRelation {
        String RELATION_ID = "group_id";
        String RELATION_MEMBER = "nick";
    }

    /**
     * The key and value columns of the settings table. The value is declared TEXT, and the typed
     * getters convert it back.
     */
    public interface SettingColumns {
        String SETTING_KEY = "key";
        String SETTING_VALUE = "value";
    }

    /**
     * Column names of the media table. The id column holds the item's path, and getMedia maps it
     * to path.
     */
    public interface MediaColumns {
        String MEDIA_ID = "id";
        String MEDIA_AWSID = "awsid";
        String MEDIA_NAME = "name";
        String MEDIA_DURATION = "duration";
        String MEDIA_TYPE = "type";
        String MEDIA_STATUS = "status";
        String MEDIA_TIMESTAMP = "timestamp";
        String MEDIA_CHANNEL = "channel";
    }

    /**
     * Aliases used only in getChatList. They let the joined user name and group name, both stored
     * in columns called name, be read as separate columns.
     */
    public interface NewChat {
        String COL_NEW_CHAT_USER_NAME = "user_name";
        String COL_NEW_CHAT_GROUP_NAME = "group_name";
        String COL_NEW_CHAT_GROUP_MUTE = "group_muted";
        String COL_NEW_CHAT_GROUP_BROADCAST_MODE = "group_broadcast";
    }

    /**
     * Column names of the group message status table. Group id, message id and nick together form
     * its primary key.
     */
    public interface GroupMessageStatuses {
        String GROUP_MESSAGE_STATUS_GROUP_ID = "group_id";
        String GROUP_MESSAGE_STATUS_MESSAGE_ID = "message_id";
        String GROUP_MESSAGE_STATUS_NICK = "nick";
        String GROUP_MESSAGE_STATUS_MESSAGE_STATUS = "status";
        String GROUP_MESSAGE_STATUS_TIME_RECEIVED = "ts_received";
        String GROUP_MESSAGE_STATUS_TIME_READ = "ts_read";
    }

    /**
     * Column names of the channel table, keyed by channel, which is its primary key.
     */
    public interface ChannelColumns {
        String CHANNEL_ID = "channel";
        String CHANNEL_LAST_TIMESTAMP = "last_ts";
        String CHANNEL_ID_FEATURED_ID = "featured_id";
        String CHANNEL_ID_AVATAR_ID = "avatar_id";
        // Events
        String CHANNEL_ID_EVENT = "event_ts";
        String CHANNEL_ID_EVENT_TITLE = "event_title";
        String CHANNEL_ID_EVENT_DESCRIPTION = "event_description";
        // Quiz
        String CHANNEL_ID_QUIZ_ID = "quiz_id";
        String CHANNEL_ID_QUIZ_DATA = "quiz_data";
        // Poll
        String CHANNEL_ID_POLL_ID = "poll_id";
        String CHANNEL_ID_POLL_DATA = "poll_data";
        // Sent messages
        String CHANNEL_ID_SENT_MESSAGES_COUNT = "sent_messages_count";
        String CHANNEL_ID_LAST_SENT_MESSAGE_TS = "last_sent_message_ts";
        String CHANNEL_ID_TX_SECONDS_USED = "tx_seconds_used";
        // Tx
        String CHANNEL_ID_LAST_TX = "last_tx_ts";
        String CHANNEL_ID_UNSUBSCRIBED = "unsubscribed";

    }

    /**
     * Column names of the file-transfer table. The file column holds the local path that the
     * lookups take.
     */
    public interface FileTransferColumns {
        String FILE_TRANSFER_COL_PATH = "file";
        String FILE_TRANSFER_COL_FILE_ID = "file_id";
        String FILE_TRANSFER_COL_DATE_ADDED_TS = "date_added_ts";
        String FILE_TRANSFER_COL_EXPIRATION_DATE_TS = "expiration_date_ts";
        String FILE_TRANSFER_COL_FILE_NAME = "file_name";
    }

    /* ------------   Table Names    ----------- */
    private static final String TABLE_USER = "my_user";
    private static final String TABLE_PRIVATE_MESSAGE = "my_private_message";
    private static final String TABLE_INVITE = "my_invite";
    private static final String TABLE_GROUPS = "my_groups";
    private static final String TABLE_GROUP_USER = "my_group_user";
    private static final String TABLE_SETTINGS = "my_settings";
    private static final String TABLE_MEDIA = "my_cls_media";
    private static final String TABLE_GROUP_MESSAGE_STATUS = "my_group_message_status";
    private static final String TABLE_CHANNEL = "my_channel";
    private static final String TABLE_FILE_TRANSFER = "file_transfer";

    /* ------------   Database Create    ----------- */

    private static final String DATABASE_CREATE_TABLE_USER = "CREATE TABLE "
            + TABLE_USER + "("
            + USER_COL_ID + " TEXT UNIQUE NOT NULL ,"
            + USER_COL_NAME + " TEXT,"
            + USER_COL_AVATAR_ID + " TEXT,"
            + USER_COL_FOLLOWING + " INTEGER DEFAULT 0,"
            + USER_COL_FOLLOWER + " INTEGER DEFAULT 0,"
            + USER_COL_BLOCKED + " INTEGER DEFAULT 0,"
            + USER_COL_CHATTING + " INTEGER DEFAULT 0,"
            + USER_COL_IRM + " INTEGER DEFAULT 0,"
            + USER_COL_LAST_UPDATE + " INTEGER, "
            + USER_COL_PHONE_NUMBER + " TEXT, "
            + USER_COL_IS_BOT + " INTEGER DEFAULT 0, "
            + USER_COL_AWAY_SINCE + " INTEGER DEFAULT 0, "
            + USER_COL_LIVES + " INTEGER DEFAULT 0)";

    /**
     * seq is INTEGER PRIMARY KEY AUTOINCREMENT, so it is the rowid that insert returns.
     * target_user is NOT NULL, so a message without a target is rejected.
     */
    private static final String DATABASE_CREATE_TABLE_PRIVATE_MESSAGE = "CREATE TABLE "
            + TABLE_PRIVATE_MESSAGE + "("
            + MESSAGE_COL_SEQUENCE + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MESSAGE_COL_SOURCE_ID + " INTEGER,"
            + MESSAGE_COL_TARGET_USER_ID + " TEXT NOT NULL ,"
            + MESSAGE_COL_SENDER_ID + " TEXT,"
            + MESSAGE_COL_CONTENT + " TEXT,"
            + MESSAGE_COL_STATUS + " INTEGER,"
            + MESSAGE_COL_DIRECTION + " INTEGER,"
            + MESSAGE_COL_IS_TARGET_GROUP + " INTEGER,"
            + MESSAGE_COL_TIMESTAMP + " INTEGER,"
            + MESSAGE_COL_MEDIA_THUMB_URI + " TEXT,"
            + MESSAGE_COL_MEDIA_URI + " TEXT,"
            + MESSAGE_COL_CONTENT_MEDIA_TYPE + " INTEGER,"
            + MESSAGE_COL_MEDIA_DOWNLOADED + " INTEGER,"
            + MESSAGE_COL_MEDIA_RECORDED + " INTEGER,"
            + MESSAGE_COL_MEDIA_DURATION + " INTEGER,"
            + MESSAGE_COL_MEDIA_SIZE + " INTEGER,"
            + MESSAGE_COL_PROPOSAL_HREF + " TEXT,"
            + MESSAGE_COL_PROPOSAL_PRICE + " TEXT,"
            + MESSAGE_COL_OPTIONAL_TEXT_1 + " TEXT,"
            + MESSAGE_COL_OPTIONAL_TEXT_2 + " TEXT,"
            + MESSAGE_COL_OPTIONAL_TEXT_3 + " TEXT,"
            + MESSAGE_COL_OPTIONAL_TEXT_4 + " TEXT,"
            + MESSAGE_COL_OPTIONAL_TEXT_5 + " TEXT,"
            + MESSAGE_COL_NOTICE + " INTEGER,"
            + MESSAGE_COL_FILE_ID + " TEXT,"
            + MESSAGE_COL_MEDIA_ONLINE_URL + " TEXT,"
            + MESSAGE_COL_FROM_WEB_CHAT + " INTEGER,"
            + MESSAGE_COL_WEB_CHAT_CODE + " TEXT,"
            + MESSAGE_COL_WEB_CHAT_PUSH_MESSAGE_ID + " INTEGER)";


    /**
     * There is no key or unique column, so several rows may share an id. Only source is required.
     */
    private static final String DATABASE_CREATE_TABLE_INVITE = "CREATE TABLE "
            + TABLE_INVITE + "("
            + INVITE_SOURCE + " TEXT NOT NULL ,"
            + INVITE_ID + " TEXT,"
            + INVITE_TYPE + " INTEGER,"
            + INVITE_CHANNEL + " TEXT,"
            + INVITE_PASSWORD + " TEXT,"
            + INVITE_TOPIC + " TEXT,"
            + INVITE_MESSAGE + " TEXT,"
            + INVITE_STATUS + " INTEGER,"
            + INVITE_TIMESTAMP + " INTEGER,"
            + INVITE_GROUP_ID + " TEXT,"
            + INVITE_IS_GROUP + " INTEGER)";


    /**
     * id is NOT NULL but not unique. One row per group is kept only by the read-then-write in
     * saveGroup and setGroupLocked.
     */
    private static final String DATABASE_CREATE_TABLE_GROUPS = "CREATE TABLE "
            + TABLE_GROUPS + "("
            + GROUP_COL_ID + " TEXT NOT NULL,"
            + GROUP_COL_NAME + " TEXT,"
            + GROUP_COL_AVATAR + " TEXT,"
            + GROUP_COL_MUTE + " INTEGER,"
            + GROUP_COL_ISOWNER + " INTEGER,"
            + GROUP_COL_ISADMIN + " INTEGER,"
            + GROUP_COL_LOCKED + " INTEGER,"
            + GROUP_COL_BROADCAST_MODE + " INTEGER,"
            + GROUP_COL_BROADCAST_MODE_FOLLOWERS + " INTEGER, "
            + GROUP_COL_INVITE_TOKEN + " TEXT)";


    private static final String DATABASE_CREATE_TABLE_GROUP_MEMBERS = "CREATE TABLE "
            + TABLE_GROUP_USER + "("
            + RELATION_ID + " TEXT  NOT NULL, "
            + RELATION_MEMBER + " TEXT NOT NULL, "
            + "FOREIGN KEY (" + RELATION_ID + ") REFERENCES " + TABLE_GROUPS + "(" + GROUP_COL_ID +"), "
            + "FOREIGN KEY (" + RELATION_MEMBER + ") REFERENCES " + TABLE_USER + "(" + USER_COL_ID +"), "
            + "PRIMARY KEY (" + RELATION_ID + "," + RELATION_MEMBER + "))";

    /**
     * key is UNIQUE, so a second insert for the same key is rejected instead of adding a duplicate
     * row.
     */
    private static final String DATABASE_CREATE_TABLE_USER_SETTINGS = "CREATE TABLE "
            + TABLE_SETTINGS + "("
            + SETTING_KEY + " TEXT UNIQUE NOT NULL ,"
            + SETTING_VALUE + " TEXT)";

    /**
     * id is NOT NULL and UNIQUE, which getMedia and the media setters rely on to match at most one
     * row.
     */
    private static final String DATABASE_CREATE_TABLE_MEDIA = "CREATE TABLE "
            + TABLE_MEDIA + "("
            + MEDIA_ID + " TEXT NOT NULL UNIQUE,"
            + MEDIA_AWSID + " TEXT,"
            + MEDIA_NAME + " TEXT,"
            + MEDIA_CHANNEL + " TEXT,"
            + MEDIA_DURATION + " INTEGER,"
            + MEDIA_TYPE + " INTEGER,"
            + MEDIA_STATUS + " INTEGER,"
            + MEDIA_TIMESTAMP + " INTEGER)";


    /**
     * Group, message and nick together form the primary key, so each member has at most one
     * receipt per message.
     */
    private static final String DATABASE_CREATE_TABLE_GROUP_MESSAGE_STATUS = "CREATE TABLE "
            + TABLE_GROUP_MESSAGE_STATUS + "("
            + GROUP_MESSAGE_STATUS_GROUP_ID + " TEXT  NOT NULL, "
            + GROUP_MESSAGE_STATUS_MESSAGE_ID + " INTEGER, "
            + GROUP_MESSAGE_STATUS_NICK + " TEXT NOT NULL, "
            + GROUP_MESSAGE_STATUS_MESSAGE_STATUS + " INTEGER, "
            + GROUP_MESSAGE_STATUS_TIME_RECEIVED + " INTEGER, "
            + GROUP_MESSAGE_STATUS_TIME_READ + " INTEGER, "
            + "FOREIGN KEY (" + GROUP_MESSAGE_STATUS_GROUP_ID + ") REFERENCES " + TABLE_GROUPS + "(" + GROUP_COL_ID +"), "
            + "FOREIGN KEY (" + GROUP_MESSAGE_STATUS_MESSAGE_ID + ") REFERENCES " + TABLE_PRIVATE_MESSAGE + "(" + MESSAGE_COL_SEQUENCE +"), "
            + "FOREIGN KEY (" + GROUP_MESSAGE_STATUS_NICK + ") REFERENCES " + TABLE_USER + "(" + USER_COL_ID +"), "
            + "PRIMARY KEY (" + GROUP_MESSAGE_STATUS_GROUP_ID + "," + GROUP_MESSAGE_STATUS_MESSAGE_ID + "," + GROUP_MESSAGE_STATUS_NICK + "))";

    /**
     * channel is the primary key. Columns declared here carry no default, while the upgrade steps
     * add some with DEFAULT 0, so a row created by another setter holds NULL there on a new file
     * but 0 on an upgraded one.
     */
    private static final String DATABASE_CREATE_TABLE_CHANNEL = "CREATE TABLE "
            + TABLE_CHANNEL + "("
            + CHANNEL_ID + " TEXT  NOT NULL, "
            + CHANNEL_LAST_TIMESTAMP + " INTEGER, "
            + CHANNEL_ID_FEATURED_ID + " TEXT, "
            + CHANNEL_ID_AVATAR_ID + " TEXT, "

            + CHANNEL_ID_EVENT + " INTEGER, "
            + CHANNEL_ID_EVENT_TITLE + " TEXT, "
            + CHANNEL_ID_EVENT_DESCRIPTION + " TEXT, "

            + CHANNEL_ID_QUIZ_ID + " INTEGER, "
            + CHANNEL_ID_QUIZ_DATA + " TEXT, "

            + CHANNEL_ID_POLL_ID + " INTEGER, "
            + CHANNEL_ID_POLL_DATA + " TEXT, "

            + CHANNEL_ID_SENT_MESSAGES_COUNT + " INTEGER, "
            + CHANNEL_ID_LAST_SENT_MESSAGE_TS + " INTEGER, "
            + CHANNEL_ID_TX_SECONDS_USED + " INTEGER, "

            + CHANNEL_ID_LAST_TX + " INTEGER, "
            + CHANNEL_ID_UNSUBSCRIBED + " INTEGER, "

            + "PRIMARY KEY (" + CHANNEL_ID + "))";

    /**
     * There is no key, so several rows may share a file path, and getFileTransfer keeps the last
     * one it reads.
     */
    private static final String DATABASE_CREATE_TABLE_FILE_TRANSFER = "CREATE TABLE "
            + TABLE_FILE_TRANSFER + "("
            + FILE_TRANSFER_COL_PATH + " TEXT  NOT NULL, "
            + FILE_TRANSFER_COL_DATE_ADDED_TS + " INTEGER, "
            + FILE_TRANSFER_COL_EXPIRATION_DATE_TS + " INTEGER, "
            + FILE_TRANSFER_COL_FILE_ID + " TEXT, "
            + FILE_TRANSFER_COL_FILE_NAME + " TEXT)";

}
