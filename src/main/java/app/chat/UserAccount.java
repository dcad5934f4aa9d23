/*
 * Holds one user's device credentials and profile and mirrors them into the user_conf table of the
 * SessionManager database. Each setter updates its field. When its updateDB flag is set, it also
 * writes the column while synchronized on SessionManager.instance. Most setters target the row
 * marked active, while setActive and clearCredentials match rows by device_nick. fromCursor builds
 * an account from a row without writing anything. With updateDatabase set, the constructor either
 * calls addUser for an unknown nick or reactivates and refreshes the stored row for that nick.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.SessionManager;

public class UserAccount {
    /**
     * The setters turn null into an empty string, but the constructor does this only for the phone
     * fields. deviceNick, deviceId and devicePassword can still be null after construction.
     */
    public String   deviceNick         = "",
                    devicePassword     = "",
                    deviceId           = "",
                    phonePrefix        = "",
                    phoneNumber        = "",
                    userName           = "",
                    userEmail          = "",
                    gender             = "";
    public boolean isGuest, isSharingLocation, active;
    public long birthDate;
    /**
     * When empty, getDatabaseName falls back to a name built from the nick.
     */
    public String databaseName = "";

    /**
     * With updateDatabase false, only the fields are set, which is how fromCursor uses it. With it
     * true, a row with the same nick is looked up. If there is none, addUser gets the nick, id and
     * password. Otherwise the account is made active and its nick, id and password are written to
     * the active row. In both cases the name, phone fields and guest flag are then written, but
     * only when an active row exists.
     */
    public UserAccount(String nick, String  id, String password, String phonePrefix, String phoneNumber, boolean isGuest, boolean updateDatabase) {
        this.deviceNick = nick;
        this.deviceId = id;
        this.devicePassword = password;
        this.phonePrefix = null == phonePrefix ? "" : phonePrefix;
        this.phoneNumber = null == phoneNumber ? "" : phoneNumber;
        this.isGuest = isGuest;
        // Starts inactive, and only the existing-row branch below makes it active.
        this.active = false;

        if (updateDatabase) {
            UserAccount exist = null;

            // Look up a stored account with the same nick
            SessionManager sessionManager = SessionManager.instance;
            // A null or empty nick skips the lookup, which leaves exist null and leads to the
            // addUser path.
            synchronized (sessionManager) {
                if (null != nick && !nick.isEmpty()) {
                    SQLiteDatabase db = sessionManager.getReadableDatabase();
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery("SELECT * FROM user_conf WHERE device_nick = ?", new String[]{nick});
                        if (null != cursor) {
                            // Only the first matching row is read, so further rows with the same
                            // nick are ignored.
                            cursor.moveToFirst();
                        }
                        if (null != cursor && cursor.getCount() > 0) {
                            exist = fromCursor(cursor);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                }
            }

            if (exist == null) {
                SessionManager.instance.addUser(nick, this.deviceId, password);
            }
            else {
                // Activation has to come first. setActive clears every other active flag and marks
                // this nick's row, and the setters that follow write to whichever row is active.
                this.setActive(true, true);
                this.setDeviceNick(nick, true);
                this.setDeviceId(id, true);
                this.setDevicePassword(password, true);
            }

            // On a new object userName is still empty here, so this call writes nothing. The phone
            // and guest setters write the values passed to the constructor.
            this.setUserName(this.userName, true);
            this.setPhonePrefix(this.phonePrefix, true);
            this.setPhoneNumber(this.phoneNumber, true);
            this.setGuest(this.isGuest, true);
        }
    }

    /**
     * Reads the row the cursor currently points at, looking columns up by name, so the caller must
     * have moved the cursor to a valid row. Integer flags count as true only when equal to 1, and
     * a null database_name becomes an empty string.
     */
    public static UserAccount fromCursor(Cursor cursor) {
        String nick = cursor.getString(cursor.getColumnIndex("device_nick"));
        String deviceName = cursor.getString(cursor.getColumnIndex("device_id"));
        String password = cursor.getString(cursor.getColumnIndex("device_password"));
        String phonePrefix = cursor.getString(cursor.getColumnIndex("phone_prefix_0"));
        String phone = cursor.getString(cursor.getColumnIndex("phone_number"));
        String userName = cursor.getString(cursor.getColumnIndex("user_name"));
        String userAvatarId = cursor.getString(cursor.getColumnIndex("user_avatar_id"));
        cursor.getString(cursor.getColumnIndex("user_password"));
        String email = cursor.getString(cursor.getColumnIndex("user_email"));
        cursor.getString(cursor.getColumnIndex("user_location"));
        boolean isGuest = (cursor.getInt(cursor.getColumnIndex("is_guest")) == 1);
        boolean isSharingLocation = (cursor.getInt(cursor.getColumnIndex("is_sharing_location")) == 1);
        long birthDate = cursor.getLong(cursor.getColumnIndex("birth_date"));
        String gender = cursor.getString(cursor.getColumnIndex("gender"));
        boolean active = (cursor.getInt(cursor.getColumnIndex("active")) == 1);
        String databaseName = cursor.getString(cursor.getColumnIndex("database_name"));

        // updateDatabase is false and every setter below is given false, so building an account
        // from a row never writes back to the table.
        UserAccount account = new UserAccount(nick, deviceName, password, phonePrefix, phone, isGuest, false);
        account.setUserName(userName, false);
        account.setUserEmail(email, false);
        account.setIsSharingLocation(isSharingLocation, false);
        account.setUserAvatarId(userAvatarId, false);
        account.setBirthDate(birthDate, false);
        account.setGender(gender, false);
        account.setActive(active, false);
        account.setDatabaseName(null != databaseName ? databaseName : "");

        return account;
    }

    /**
     * Clears the id and password in memory and in the row for this nick, then deactivates all
     * users. A null or empty nick skips both table updates, but the deactivation still runs.
     */
    public void clearCredentials() {
        this.deviceId = "";
        this.devicePassword = "";
        this.active = false;

        synchronized (SessionManager.instance) {
            String nick = this.deviceNick;
            if (null != nick && !nick.isEmpty()) {
                SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("device_id", "");
                db.update(
                        "user_conf",
                        values,
                        "device_nick=?",
                        new String[]{nick});
            }
        }

        synchronized (SessionManager.instance) {
            String nick = this.deviceNick;
            if (null != nick && !nick.isEmpty()) {
                SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("device_password", "");
                db.update(
                        "user_conf",
                        values,
                        "device_nick=?",
                        new String[]{nick});
            }
        }

        SessionManager.instance.deactivateAllUsers();
    }

    /**
     * A stored name wins. Otherwise the name is 'mano_db_' plus the nick, so nick 'ana' gives
     * 'mano_db_ana'.
     */
    public String getDatabaseName() {
        if (null != this.databaseName && !this.databaseName.isEmpty()) {
            return this.databaseName;
        }
        else {
            return "mano_db_" + this.deviceNick;
        }
    }

    public String getDeviceNick() {
        return this.deviceNick;
    }

    /**
     * Returns an empty string unless isComplete holds and at least one phone part is non-empty.
     * For example, prefix '1' and number '5550100' give '+15550100'.
     */
    public String getFullPhoneNumber() {
        String fullPhoneNumber = "";

        if (this.isComplete()) {
            if (!this.phonePrefix.isEmpty() || !this.phoneNumber.isEmpty()) {
                fullPhoneNumber = String.format("+%s%s", this.phonePrefix, this.phoneNumber);
            }
        }

        return fullPhoneNumber;
    }

    /**
     * Activating calls deactivateAllUsers before setting this nick's row to 1, so the active-row
     * setters then reach this account. Deactivating clears only this nick's row. A null or empty
     * nick writes nothing.
     */
    public void setActive(boolean active, boolean updateDB) {
        this.active = active;

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String nick = this.deviceNick;
                if (null != nick && !nick.isEmpty()) {
                    if (active) {
                        SessionManager.instance.deactivateAllUsers();
                    }

                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("active", active ? 1 : 0);
                    db.update(
                            "user_conf",
                            values,
                            "device_nick=?",
                            new String[]{nick});
                }
            }
        }
    }

    /**
     * Only sets the field and never touches the table. fromCursor is its caller here.
     */
    private void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Null becomes an empty string. The write goes to rows with active = 1 rather than to this
     * account's nick. It is skipped for an empty id, or when hasActiveUser reports no active user.
     * The text setters below follow the same rule.
     */
    public void setDeviceId(String id, boolean updateDB) {
        this.deviceId = null != id ? id : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.deviceId;

                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("device_id", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    public void setDevicePassword(String password, boolean updateDB) {
        this.devicePassword = null != password ? password : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.devicePassword;

                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("device_password", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * Unlike the text setters, this writes any value, zero included, as long as an active user
     * exists.
     */
    public void setBirthDate(long birthDate, boolean updateDB) {
        this.birthDate = birthDate;

        if (updateDB) {
            synchronized (SessionManager.instance) {
                if (SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("birth_date", birthDate);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * Renames the active row's nick. setActive and clearCredentials will later find the row by
     * this new nick.
     */
    public void setDeviceNick(String nick, boolean updateDB) {
        this.deviceNick = null != nick ? nick : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.deviceNick;

                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("device_nick", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * Null becomes empty, and empty writes nothing. The id goes only to the table, and no field on
     * this object keeps it.
     */
    public void setUserAvatarId(String avatarId, boolean updateDB) {
        String qvalue = null != avatarId ? avatarId : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("user_avatar_id", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * An empty name updates the field but leaves the stored name as it was.
     */
    public void setUserName(String name, boolean updateDB) {
        this.userName = null != name ? name : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.userName;

                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("user_name", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * Private, so code outside this class sets the prefix only through the constructor. An empty
     * prefix updates the field but keeps the old column value.
     */
    private void setPhonePrefix(String phonePrefix, boolean updateDB) {
        this.phonePrefix = null != phonePrefix ? phonePrefix : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.phonePrefix;

                if (null != qvalue && !qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("phone_prefix_0", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * As with the prefix, clearing the number to empty changes the field but keeps the stored
     * number.
     */
    public void setPhoneNumber(String phoneNumber, boolean updateDB) {
        this.phoneNumber = null != phoneNumber ? phoneNumber : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.phoneNumber;

                if (null != qvalue && !qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("phone_number", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * An empty email changes only the field; the stored email is left in place.
     */
    public void setUserEmail(String email, boolean updateDB) {
        this.userEmail = null != email ? email : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.userEmail;

                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("user_email", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * An empty gender changes only the field; the stored gender is left in place.
     */
    public void setGender(String gender, boolean updateDB) {
        this.gender = null != gender ? gender : "";

        if (updateDB) {
            synchronized (SessionManager.instance) {
                String qvalue = this.gender;

                if (!qvalue.isEmpty() && SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("gender", qvalue);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * Written as 1 or 0 to the active row, and fromCursor reads back only 1 as true.
     */
    public void setIsSharingLocation(boolean isSharingLocation, boolean updateDB) {
        this.isSharingLocation = isSharingLocation;

        if (updateDB) {
            synchronized (SessionManager.instance) {
                if (SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("is_sharing_location", isSharingLocation ? 1 : 0);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * Written to the is_guest column of the active row, which fromCursor reads as true only when
     * it equals 1.
     */
    public void setGuest(boolean guest, boolean updateDB) {
        this.isGuest = guest;

        if (updateDB) {
            synchronized (SessionManager.instance) {
                if (SessionManager.instance.hasActiveUser()) {
                    SQLiteDatabase db = SessionManager.instance.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("is_guest", guest);
                    db.update(
                            "user_conf",
                            values,
                            "active=?",
                            new String[]{String.valueOf(1)});
                }
            }
        }
    }

    /**
     * True only when the nick, password and id are all non-null and non-empty. getFullPhoneNumber
     * returns nothing until this holds.
     */
    public final boolean isComplete() {
        return ( deviceNick != null && deviceNick.length() > 0 &&
                devicePassword != null && devicePassword.length() > 0 &&
                deviceId != null && deviceId.length() > 0 );
    }
}
