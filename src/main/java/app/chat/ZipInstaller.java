/*
 * Runs the unzip for the transfer held by its FileTransferController. It lists the archive's
 * folder before and after FileTransferController.unzipFile, so only names the unzip added are
 * examined. The archive is deleted only once unzipping succeeds.
 */
package app.chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.media.AppLog;

/**
 * Unpacks a received archive next to itself, then hands each unpacked info file (the one naming a
 * payload with _file_id) to processDownloadedFile, which moves the payload into Downloads.
 */
public class ZipInstaller implements Runnable {
    public final FileTransferController controller;
    public final File archive;

    public ZipInstaller(FileTransferController controller) {
        this.controller = controller;
        this.archive = controller.fileInfo.file;
    }

    @Override
    public void run() {
        File directory = archive.getParentFile();
        String[] before = directory.list();
        // A missing listing counts as an empty folder, so every name found afterwards counts as
        // new.
        Set<String> existing = new HashSet<>(Arrays.asList(before != null ? before : new String[0]));
        String path = directory.getAbsolutePath() + File.separator;
        // On failure the archive is kept and nothing is processed.
        if (!FileTransferController.unzipFile(controller, path, archive.getName())) {
            AppLog.logDebug("FTPLOG", "unzip failed: " + archive.getAbsolutePath());
            return;
        }
        archive.delete();
        String[] after = directory.list();
        for (String name : after != null ? after : new String[0]) {
            if (!existing.contains(name) && isInfoFile(new File(directory, name))) {
                FileTransferController.processDownloadedFile(controller, path, name);
            }
        }
    }

    public static boolean isInfoFile(File file) {
        // Only the first read, of at most 4096 characters, is searched, so the marker must appear
        // near the start of the file. An empty or unreadable file is not an info file.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            char[] head = new char[4096];
            int read = reader.read(head);
            return read > 0 && new String(head, 0, read).contains("_file_id");
        } catch (IOException e) {
            return false;
        }
    }
}
