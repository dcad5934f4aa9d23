/*
 * Wraps one file entry so that FileTransferController can delete it from any thread that runs
 * Runnables, rather than on the caller's thread.
 */
package app.chat;

import app.channel.model.FileEntry;

/** Deletes one expired received file (and its row and empty folders). */
public class DeleteFileTask implements Runnable {
    public final FileEntry fileEntry;

    public DeleteFileTask(FileEntry fileEntry) {
        this.fileEntry = fileEntry;
    }

    @Override
    public void run() {
        FileTransferController.deleteTransferFile(fileEntry);
    }
}
