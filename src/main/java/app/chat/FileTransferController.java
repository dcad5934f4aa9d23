/*
 * Receives file transfers through FileTransfer.ReceptionListener callbacks and reports progress
 * and results to an activity with runnables posted to its UI thread. On success it starts a
 * ZipInstaller for this controller on a new single-thread executor. Static helpers, given the
 * controller for its context, unzip an archive into its folder and read an info file giving a
 * file's id, name, target folder and expiration. They then move the file under the public
 * Downloads folder, record it in the file_transfer table, and set an exact alarm that broadcasts
 * to FileTransferDeleteFileReceiver at expiry. Deletion removes the file, its row and any parent
 * folders left empty.
 */
package app.chat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.channel.model.FileEntry;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ChatActivityHolder;
import app.ui.listeners.FileTransferResultRunnable;
import app.ui.listeners.TransferProgressRunnable;
import app.core.transfer.model.FileTransferInfo;
import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.my.controller.FileTransferDeleteFileReceiver;

public class FileTransferController implements FileTransfer.ReceptionListener {
    /**
     * Extracts each plain file at the archive root into directory, overwriting same-named files.
     * directory must end with a separator, since names are joined by plain concatenation. Returns
     * true once every entry is read and false on any IOException, and the archive itself is kept.
     */
    public static boolean unzipFile(FileTransferController fileTransferController, String directory, String zipFileName) {
        boolean success = false;
        try {
            FileInputStream fileInputStream = new FileInputStream(directory + zipFileName);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                String name = nextEntry.getName();
                // Only plain files that sit directly in the archive root are extracted
                if (!(nextEntry.isDirectory() || name.startsWith(".") || name.contains(File.separator))) {
                    // e.g. entry "a.txt" is written as directory + "a.txt", while "sub/a.txt" and
                    // ".cfg" are read past without writing.
                    FileOutputStream fileOutputStream = new FileOutputStream(directory + name);
                    while (true) {
                        int read = zipInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        // Each chunk of at most 1024 bytes passes through the byte buffer to the
                        // file, and reset empties it so no chunk is written twice.
                        byteArrayOutputStream.write(buffer, 0, read);
                        fileOutputStream.write(byteArrayOutputStream.toByteArray());
                        byteArrayOutputStream.reset();
                    }
                    fileOutputStream.close();
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Reads key lines from the info file and deletes it. When id, name and folder were all found,
     * it moves the file named by the id into that folder under Downloads and sets up its expiry.
     * Returns false if the info file cannot be read or the target falls outside Downloads, and
     * true otherwise, including when keys are missing or the date cannot be parsed.
     */
    public static boolean processDownloadedFile(FileTransferController fileTransferController, String directory, String infoFileName) {
        String fileId;
        String originalFilename;
        String destPath;
        String expirationDate;
        Date date;
        File file = new File(directory, infoFileName);
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            fileId = null;
            originalFilename = null;
            destPath = null;
            expirationDate = null;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Each pattern must match the whole trimmed line before its group is taken, and a
                // later line for the same key overwrites an earlier one. For example, _file_id =
                // "42" gives 42, _file_name = u"a.pdf" gives a.pdf, and _file_dir = ur"x\y" gives
                // x\y.
                if (readLine.trim().matches("_file_id[ ]*=[ ]*\"([\\d]+)\"")) {
                    Matcher matcher = Pattern.compile("_file_id[ ]*=[ ]*\"([\\d]+)\"").matcher(readLine);
                    if (matcher.find()) {
                        fileId = matcher.group(1);
                    }
                }
                if (readLine.trim().matches("_file_name[ ]*=[ ]*u\"(.*)\"")) {
                    Matcher nameMatcher = Pattern.compile("_file_name[ ]*=[ ]*u\"(.*)\"").matcher(readLine);
                    if (nameMatcher.find()) {
                        originalFilename = nameMatcher.group(1);
                    }
                }
                if (readLine.trim().matches("_file_dir[ ]*=[ ]*ur\"(.*)\".*")) {
                    Matcher dirMatcher = Pattern.compile("_file_dir[ ]*=[ ]*ur\"(.*)\".*").matcher(readLine);
                    if (dirMatcher.find()) {
                        destPath = dirMatcher.group(1);
                    }
                }
                if (readLine.trim().matches("_expiration[ ]*=[ ]*[\"]{0,1}([\\w+-:]+)[\"]{0,1}")) {
                    Matcher expirationMatcher = Pattern.compile("_expiration[ ]*=[ ]*[\"]{0,1}([\\w+-:]+)[\"]{0,1}").matcher(readLine);
                    if (expirationMatcher.find()) {
                        expirationDate = expirationMatcher.group(1);
                    }
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.logError("FTPLOG", "", e);
            // On a read failure the info file stays in place and nothing is moved.
            return false;
        }
        // The info file is deleted before the keys are checked, so an incomplete file is consumed
        // too.
        file.delete();
        if (fileId != null && originalFilename != null && destPath != null) {
            AppLog.logDebug("FTPLOG", "fileId: " + fileId);
            AppLog.logDebug("FTPLOG", "originalFilename: " + originalFilename);
            AppLog.logDebug("FTPLOG", "destPath: " + destPath);
            AppLog.logDebug("FTPLOG", "expirationDate: " + expirationDate);
            // The folder is split on runs of slashes or backslashes and rebuilt under Downloads,
            // e.g. "a\b//c" becomes Downloads/a/b/c.
            String[] split = destPath.split("[[\\\\/]]+");
            String downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String absolutePath = downloadsPath;
            for (int i = 0; i < split.length; i++) {
                absolutePath = absolutePath.concat(File.separator).concat(split[i]);
            }
            File sourceFile = new File(directory, fileId);
            File targetFile = new File(absolutePath, originalFilename);
            // Canonical paths resolve "." and ".." segments, so a folder such as "..\x" that
            // leaves Downloads is refused and the source file stays where it is.
            if (!isInsideDirectory(targetFile, downloadsPath)) {
                AppLog.logDebug("FTPLOG", "destination outside downloads folder: " + targetFile.getAbsolutePath());
                return false;
            }
            new File(absolutePath).mkdirs();
            AppLog.logDebug("FTPLOG", "moving to folder: " + absolutePath);
            if (sourceFile.renameTo(targetFile)) {
                sourceFile.delete();
            }
            // Tries a numeric zone offset first, then seconds and then minutes read as GMT; if all
            // three fail, no row or alarm is made.
            if (expirationDate != null) {
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(expirationDate);
                } catch (ParseException offsetError) {
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        date = simpleDateFormat.parse(expirationDate);
                    } catch (ParseException secondsError) {
                        try {
                            SimpleDateFormat minutesFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            minutesFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                            date = minutesFormat.parse(expirationDate);
                        } catch (ParseException minutesError) {
                            date = null;
                        }
                    }
                }
                if (date != null) {
                    long time = date.getTime();
                    AppLog.logDebug("FTPLOG", "Expiration date: result.getTime(): " + time);
                    String targetPath = targetFile.getAbsolutePath();
                    long currentTimeMillis = System.currentTimeMillis();
                    ChatDatabase database = ChatDatabase.instance;
                    // Locked on the shared database so the exists check and the insert or update
                    // act as one step for other users of the same lock.
                    synchronized (database) {
                        if (targetPath != null) {
                            boolean hasFileTransfer = database.hasFileTransfer(targetPath);
                            SQLiteDatabase writableDatabase = database.getWritableDatabase();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("date_added_ts", Long.valueOf(currentTimeMillis));
                            contentValues.put("expiration_date_ts", Long.valueOf(time));
                            contentValues.put("file_id", fileId);
                            contentValues.put("file_name", originalFilename);
                            // An existing row for the path is updated in place, so the same target
                            // downloaded again refreshes its id, name and dates instead of adding
                            // a second row.
                            if (hasFileTransfer) {
                                writableDatabase.update("file_transfer", contentValues, "file=?", new String[]{targetPath});
                            } else {
                                contentValues.put("file", targetPath);
                                writableDatabase.insert("file_transfer", null, contentValues);
                            }
                        }
                    }
                    // The broadcast carries the path and the expiry time for
                    // FileTransferDeleteFileReceiver.
                    Intent intent = new Intent(fileTransferController.context, FileTransferDeleteFileReceiver.class);
                    intent.putExtra("file", targetFile.getAbsolutePath());
                    intent.putExtra("expiration", date.getTime());
                    // The request code is the path's hashCode, so a later schedule for the same
                    // path replaces the earlier alarm.
                    PendingIntent broadcast = PendingIntent.getBroadcast(fileTransferController.context, targetFile.getAbsolutePath().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager alarmManager = (AlarmManager) fileTransferController.context.getSystemService("alarm");
                    // setExactAndAllowWhileIdle first appears in API 23. It lets the deletion fire
                    // during Doze. The time is in wall-clock milliseconds.
                    if (Build.VERSION.SDK_INT >= 23) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date.getTime(), broadcast);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), broadcast);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Adds a separator to the base so a sibling such as Downloads2 is not taken as inside
     * Downloads; the base folder itself also counts as outside. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File file, String directory) {
        try {
            String base = new File(directory).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the entry's file, and removes its file_transfer row only when that deletion
     * succeeds. A missing file leaves everything unchanged, and every exception is swallowed.
     */
    public static void deleteTransferFile(FileEntry fileEntry) {
        try {
            File file = new File(fileEntry.path);
            if (file.exists()) {
                AppLog.logDebug("FTPLOG", "deleting: " + fileEntry.path);
                if (file.delete()) {
                    SQLiteOpenHelper database = ChatDatabase.instance;
                    String path = fileEntry.path;
                    synchronized (database) {
                        try {
                            database.getWritableDatabase().delete("file_transfer", "file=?", new String[]{path});
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
                File parentFile = file.getParentFile();
                boolean done = false;
                // Remove parent folders left empty, stopping at the Downloads folder
                while (!done) {
                    if (parentFile != null) {
                        boolean isDirectory = parentFile.isDirectory();
                        String[] children = isDirectory ? parentFile.list() : null;
                        boolean isEmptyDirectory = isDirectory && (children == null || children.length == 0);
                        boolean isDownloadsFolder = parentFile.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                        if (!isEmptyDirectory || isDownloadsFolder) {
                            done = true;
                        } else {
                            AppLog.logDebug("FTPLOG", "deleting: " + parentFile.getAbsolutePath());
                            parentFile.delete();
                            parentFile = parentFile.getParentFile();
                        }
                    } else {
                        // A null parent ends the walk at the filesystem root.
                        return;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the same exact wake-up alarm as processDownloadedFile, but from a stored entry with its
     * wall-clock expiration. The target component and request code are the same, so for a given
     * path it addresses the same PendingIntent.
     */
    public static void scheduleFileDeletion(Context context, FileEntry fileEntry) {
        Intent intent = new Intent(context, FileTransferDeleteFileReceiver.class);
        intent.putExtra("file", fileEntry.path);
        intent.putExtra("expiration", fileEntry.expiration);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, fileEntry.path.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fileEntry.expiration, broadcast);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fileEntry.expiration, broadcast);
        }
    }

    /**
     * Cleared by cleanup(); while it is null, the callbacks skip every UI step and every packet
     * request.
     */
    public FileTransferListener listener = null;
    public Context context;
    /**
     * Used with lastPercent by onProgress to drop repeated or non-increasing progress reports.
     */
    public boolean completed = false;
    public int lastPercent = 0;
    public FileTransferInfo fileInfo;
    public FileTransfer.ReceptionSession transfer;

    /**
     * Declares no methods; the callbacks cast it to ChatActivityHolder, so any other
     * implementation makes them throw ClassCastException.
     */
    public interface FileTransferListener {
    }

    public FileTransferController(Context context, FileTransferListener fileTransferListener) {
        AppLog.logDebug("FTPLOG", "FileTransferController");
        this.listener = fileTransferListener;
        this.context = context;
    }

    /**
     * Cancels any active transfer, deletes the partial file and drops the references; afterwards
     * the callbacks no longer reach the UI.
     */
    public void cleanup() {
        AppLog.logDebug("FTPLOG", "finish");
        if (this.transfer != null) {
            this.transfer.cancel();
        }
        if (!(this.fileInfo == null || this.fileInfo.file == null)) {
            try {
                this.fileInfo.file.delete();
            } catch (Exception e) {
            }
        }
        this.fileInfo = null;
        this.transfer = null;
        this.listener = null;
    }

    public void onTransferFinished(boolean success) {
        AppLog.logDebug("FTPLOG", "onFinish: success: " + success);
        if (success) {
            // Runs on a new single-thread executor, so the post-processing happens off the
            // callback thread, alongside the UI report below.
            Executors.newSingleThreadExecutor().execute(new ZipInstaller(this));
        }
        if (this.listener != null) {
            File file = this.fileInfo.file;
            ChatActivityHolder holder = (ChatActivityHolder) this.listener;
            BaseActivity activity = holder.activity;
            // The activity's reference is cleared before the result is posted, so the activity no
            // longer holds this finished controller.
            activity.fileTransferController = null;
            activity.runOnUiThread(new FileTransferResultRunnable(holder, file, success));
        }
    }

    public void onPacketRangeLost(long firstIndex, long lastIndex) {
        AppLog.logDebug("FTPLOG", "onPacketRangeLost: firstIndex: " + firstIndex + " - lastIndex: " + lastIndex);
        if (this.listener != null) {
            // The request goes through the activity's engine for packets firstIndex to lastIndex,
            // with the transfer id and both indexes cast to int.
            int transferId = (int) this.fileInfo.transferId;
            ((ChatActivityHolder) this.listener).activity.appContext.heartEngine.engine
                    .requestFileTransferPkts(transferId, (int) firstIndex, (int) lastIndex);
        }
    }

    public void onProgress(float progress, boolean retransmitting) {
        boolean wasCompleted = this.completed;
        // A repeated completion report is not forwarded again
        boolean notify = !(wasCompleted && !retransmitting && progress >= 1.0f);
        // Reaching 1.0 marks completion and resets lastPercent so that the first 100 is reported;
        // a plain report under 1.0 after completion starts a new count from 0.
        if (progress >= 1.0f) {
            this.completed = true;
            this.lastPercent = 0;
        } else if (!retransmitting && wasCompleted) {
            this.lastPercent = 0;
            this.completed = false;
        }
        // Only a rise in whole percent is forwarded, e.g. with lastPercent 40, progress 0.455
        // gives 45 and is sent, then 0.451 gives 45 again and is dropped.
        int percent = (int) (progress * 100.0f);
        if (notify) {
            notify = percent > this.lastPercent;
            if (notify) {
                this.lastPercent = percent;
            }
        }
        if (notify && this.listener != null) {
            String name = this.fileInfo.file.getName();
            ChatActivityHolder holder = (ChatActivityHolder) this.listener;
            // Progress is posted to the UI thread with the file name and whether packets are being
            // retransmitted.
            holder.activity.runOnUiThread(new TransferProgressRunnable(holder, retransmitting, name, percent));
        }
    }
}
