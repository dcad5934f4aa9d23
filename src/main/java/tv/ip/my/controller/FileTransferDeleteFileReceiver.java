/*
 * Deletes a transferred file when its expiry alarm fires; after a reboot it runs a sweep of
 * expired files instead. A file is deleted only if the stored entry's expiration still equals the
 * one the alarm carried; otherwise the file is rescheduled from its current record. Both the sweep
 * and the delete run on a new single-thread executor, off the broadcast thread.
 */
package tv.ip.my.controller;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.concurrent.Executors;

import app.chat.DeleteFileTask;
import app.chat.ExpiredFilesCleaner;
import app.chat.FileTransferController;
import app.channel.model.FileEntry;
import app.database.ChatDatabase;
import app.media.AppLog;

public class FileTransferDeleteFileReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // after boot, clean up all expired files
            if(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
                AppLog.log("FTPLOG", "deleteExpiredFiles");
                Executors.newSingleThreadExecutor().execute(new ExpiredFilesCleaner(context));
                return;
            }

            final String fileName = intent.getStringExtra("file");
            final long expiration = intent.getLongExtra("expiration", 0L);

            // A missing file name, or a name with no stored entry, ends without any action.
            if(fileName == null)
                return;

            FileEntry file = ChatDatabase.instance.getFileTransfer(fileName);
            if(file == null)
                return;

            // Example: the alarm carried expiration 1000 but the record now holds 2000, so nothing
            // is deleted and the entry goes back to scheduleFileDeletion.
            if(file.expiration == expiration) {
                AppLog.log("FTPLOG", "FileTransferDeleteFileReceiver -> deleting: " + file.name);
                AppLog.log("FTPLOG", "deleteExpiredEFile");

                Executors.newSingleThreadExecutor().execute(new DeleteFileTask(file));
            }
            else {
                FileTransferController.scheduleFileDeletion(context, file);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
