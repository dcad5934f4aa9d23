/*
 * When the account name is non-empty and differs, ignoring case, from the current nickname, the
 * task moves the previous account's database files to the new database name and reopens the shared
 * ChatDatabase under that name. It then schedules an app shutdown that opens CloseActivity.
 * Whether or not that happened, it writes the given profile fields into the session settings and
 * stores the password flag in the database, which after a switch is the reopened one.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import app.database.ChatDatabase;
import app.database.DatabaseFileFilter;
import app.media.AppLog;
import tv.ip.my.activities.CloseActivity;

public class AccountSwitchTask implements Runnable {
    public final AppContext appContext;
    public final String accountName;
    public final String deviceId;
    public final String nickname;
    public final String email;
    public final String phone;
    public final boolean guest;
    public final long timestamp;
    public final String avatarId;
    public final boolean hasPassword;

    /**
     * Only stores the values; nothing is read or written until run() is called.
     */
    public AccountSwitchTask(AppContext appContext, String accountName, String deviceId, String nickname, String email, String phone, boolean guest, long timestamp, String avatarId, boolean hasPassword) {
        this.appContext = appContext;
        this.accountName = accountName;
        this.deviceId = deviceId;
        this.nickname = nickname;
        this.email = email;
        this.phone = phone;
        this.guest = guest;
        this.timestamp = timestamp;
        this.avatarId = avatarId;
        this.hasPassword = hasPassword;
    }

    @Override
    public void run() {
        if (accountName != null && !accountName.isEmpty() && !accountName.equalsIgnoreCase(appContext.getNickname())) {
            // The database name is captured before setDeviceNick and read again after it, and the
            // renaming below uses both names.
            String previousDatabaseName = appContext.settings.session.getDatabaseName();
            appContext.settings.session.setDeviceNick(accountName, true);
            String currentDatabaseName = appContext.settings.session.getDatabaseName();
            ChatDatabase database = ChatDatabase.instance;
            Context context = appContext.context;
            // Move the previous account's database files to the new database name and reopen it
            try {
                DatabaseFileFilter filter = new DatabaseFileFilter(database, previousDatabaseName);
                for (File file : new File(context.getDatabasePath(previousDatabaseName).getParent()).listFiles(filter)) {
                    try {
                        // The old name is stripped from each file name and the rest is appended to
                        // the new name, e.g. with old "old" and new "new", "old-journal" becomes
                        // "new-journal"; an existing target is never overwritten.
                        File databasePath = context.getDatabasePath(currentDatabaseName.concat(file.getName().replace(previousDatabaseName, "")));
                        if (file.exists() && !databasePath.exists()) {
                            file.renameTo(databasePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logException(e);
                    }
                }
                // Reached only when listing the folder did not throw; a failure there skips
                // reopening and leaves the old instance in place.
                ChatDatabase.instance = new ChatDatabase(context, currentDatabaseName);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(e);
            }
            // The closing steps run on the main thread no sooner than 1000 ms after posting, while
            // this method goes on with the settings writes below.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    appContext.shutdown();
                    Intent intent = new Intent(appContext.context, CloseActivity.class);
                    // NEW_TASK lets the activity start from the stored context, which need not be
                    // an activity; a failed start is ignored.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { appContext.context.startActivity(intent); } catch (Exception ignore) {}
                }
            }, 1000);
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            appContext.settings.session.setDeviceId(deviceId, true);
        }
        // Null nickname and email become empty strings and a null phone clears the stored number;
        // a given phone has every "+" removed, so "+123" is stored as "123".
        appContext.settings.session.setDeviceNick(nickname == null ? "" : nickname, true);
        appContext.settings.session.setUserEmail(email == null ? "" : email, true);
        if (phone != null) {
            String phoneToSet = phone.replace("+","");
            appContext.settings.session.setPhoneNumber(phoneToSet, true);
        } else {
            appContext.settings.session.setPhoneNumber("", true);
        }
        appContext.settings.session.setGuest(guest, true);
        appContext.settings.session.setBirthDate(timestamp, true);
        appContext.settings.session.setUserAvatarId(avatarId, true);
        // Stored inverted: hasPassword true writes false.
        ChatDatabase.instance.setBoolSetting("no_account_password", !hasPassword);
    }
}
