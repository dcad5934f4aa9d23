/*
 * Queries the chat database once, at the moment run starts, for received files that expired before
 * the current wall-clock time. It then deletes each one through FileTransferController, in the
 * order the query returns them.
 */
package app.chat;

import android.content.Context;

import app.channel.model.FileEntry;
import app.database.ChatDatabase;

/** Deletes every received file whose expiration has passed (at start and after a reboot). */
public class ExpiredFilesCleaner implements Runnable {
    public final Context context;

    public ExpiredFilesCleaner(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        for (FileEntry fileEntry : ChatDatabase.instance.getExpiredFileTransfers(System.currentTimeMillis())) {
            FileTransferController.deleteTransferFile(fileEntry);
        }
    }
}
