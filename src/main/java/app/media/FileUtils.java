/*
 * Hands out the app's folders under its private files directory and moves content into them.
 * Shared URIs and files go through one stream copy loop, names and MIME types come from the
 * content resolver or the URI itself, and pictures are decoded, turned upright, shrunk and saved
 * as JPEG copies in the temp folder. All methods are static and share no state, so they can be
 * called in any order. Read and write failures are logged and become null, 0 or the source path;
 * only copyFile lets IOException reach the caller.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import shared.chat.util.media.ChatMediaUtils;

/**
 * The app's media folders (inside its private files directory) and the file operations on them:
 * copying, reading a shared URI, names, MIME types, durations and resized JPEG copies of pictures.
 */
public class FileUtils {

    /**
     * mkdirs() creates missing parents and returns false when the folder already exists; its
     * result is not checked, so the path is returned even if creation failed.
     */
    private static String directory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Each folder getter creates its folder on every call, so a caller can write into the returned
     * path at once.
     */
    public static String getDownloadDirectory(Context context) {
        return directory(context, "download");
    }

    public static String getTempDirectory(Context context) {
        return directory(context, "temp");
    }

    public static String getVideoDirectory(Context context) {
        return directory(context, "video");
    }

    public static String getAudioDirectory(Context context) {
        return directory(context, "audio");
    }

    public static String getDocumentDirectory(Context context) {
        return directory(context, "documents");
    }

    /**
     * Returns the cache directory itself, with no subfolder created.
     */
    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** The path in the documents folder for a file of that name, given the extension of its MIME type. */
    public static String getDocumentPath(Context context, String mime, String name) {
        // Example: mime "application/pdf" gives "pdf", so "report" becomes "report.pdf".
        // "Report.PDF" already ends with it when compared in lowercase and stays as is. An unknown
        // or null MIME type leaves the name unchanged.
        String extension = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        String fileName = name;
        if (extension != null && !name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
            fileName = name + "." + extension;
        }
        return new File(getDocumentDirectory(context), fileName).getAbsolutePath();
    }

    // ---------------------------------------------------------------- copying

    public static void copyFile(File source, File destination) throws IOException {
        // Missing parent folders are created and an existing destination is overwritten. Both
        // streams close even when the copy throws, and the IOException goes to the caller.
        File parent = destination.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Stops when read() returns -1 and writes only the bytes read in each pass. Neither stream
        // is closed or flushed here; the callers own them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Copies what the URI holds into directory/name; null when it can't be read. */
    public static File copyToDirectory(String name, Context context, Uri uri, String directory) {
        File destination = new File(directory, name);
        File parent = destination.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(destination)) {
            // openInputStream can return null, for example when the provider recently crashed;
            // that ends as null like a failed read.
            if (in == null) return null;
            copyStream(in, out);
            return destination;
        } catch (IOException | RuntimeException e) {
            AppLog.logException(e);
            return null;
        }
    }

    /** Copies what the URI holds into the cache folder under that name; null when it can't be read. */
    public static File copyUriToCache(Context context, Uri uri, String name) {
        return copyToDirectory(name, context, uri, getCacheDirPath(context));
    }

    // ---------------------------------------------------------------- names and types

    /** The display name of a content URI, or the last path segment of any other URI. */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            // Queries all columns and reads DISPLAY_NAME from the first row. A missing column
            // (index -1), an empty cursor or a thrown query all fall through to the last path
            // segment.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) name = cursor.getString(index);
                }
            } catch (RuntimeException e) {
                AppLog.logException(e);
            }
        }
        if (name == null) name = uri.getLastPathSegment();
        return name;
    }

    public static String getMimeType(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension == null || extension.isEmpty()) {
            // Runs when the URL-based lookup finds no extension and takes the text after the last
            // dot of the decoded path: /x/My Photo.JPG gives "JPG", lowercased to "jpg" for the
            // lookup. A dot only in a folder name yields text containing a slash, which maps to no
            // type, so the result is null.
            String path = uri.getPath();
            int dot = path == null ? -1 : path.lastIndexOf('.');
            extension = dot < 0 ? "" : path.substring(dot + 1);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /** e.g. 512 -> "512 B", 2048 -> "2.0 KB", 3145728 -> "3.0 MB". */
    public static String formatSize(int bytes) {
        // Each step divides by 1024 and formats one decimal in the default locale, so the
        // separator may be a comma; 1536 gives "1.5 KB". An int tops out just under 2 GiB, which
        // shows as "2.0 GB".
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.getDefault(), "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.getDefault(), "%.1f MB", mb);
        return String.format(Locale.getDefault(), "%.1f GB", mb / 1024.0);
    }

    /** Length of an audio or video file in seconds; 0 when it can't be read. */
    public static int getDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata value is in milliseconds and is truncated to whole seconds, so "90500"
            // gives 90. A non-numeric value throws NumberFormatException, which is caught below
            // and returns 0.
            return value == null ? 0 : (int) (Long.parseLong(value) / 1000L);
        } catch (RuntimeException e) {
            AppLog.logException(e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- pictures

    /**
     * A JPEG copy of the picture, scaled down to fit width x height and turned upright, written to
     * the temp folder as "<userName>_<millis>.jpg". The original path when it can't be decoded.
     */
    public static String resizeImage(Context context, String path, int width, int height, String userName, String mime) {
        String name = String.format(Locale.ENGLISH, "%s_%d.jpg", userName, System.currentTimeMillis());
        // Quality is fixed at 80. A null result from writeScaledJpeg hands the source path back.
        String result = writeScaledJpeg(path, width, height, 80, new File(getTempDirectory(context), name));
        return result != null ? result : path;
    }

    /** Like resizeImage with the given JPEG quality (0-100), written to the temp folder, where a share may send from. */
    public static String compressImage(Context context, String path, int width, int height, int quality, String mime) {
        String name = String.format(Locale.ENGLISH, "compressed_%d.jpg", System.currentTimeMillis());
        String result = writeScaledJpeg(path, width, height, quality, new File(getTempDirectory(context), name));
        return result != null ? result : path;
    }

    private static String writeScaledJpeg(String path, int width, int height, int quality, File destination) {
        if (path == null) return null;
        Bitmap bitmap = ChatMediaUtils.decodeScaled(path, width, height);
        if (bitmap == null) return null;
        try {
            // A missing orientation tag reads as 0 and leaves the bitmap as decoded. An EXIF read
            // failure is logged and the unrotated bitmap is used.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation != 0) bitmap = ChatMediaUtils.rotateBitmap(bitmap, orientation);
        } catch (IOException e) {
            AppLog.logException(e);
        }
        // Fits the rotated bitmap inside width x height, keeping the aspect ratio and never
        // enlarging. For 4000x3000 into 1280x1280, min(0.32, 0.427) = 0.32, giving 1280x960; an
        // 800x600 picture keeps scale 1 and is left as is.
        float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        File parent = destination.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(destination)) {
            // Quality is clamped to 0-100, so 150 becomes 100. The finally block recycles the
            // bitmap whether writing succeeded or failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out);
            return destination.getAbsolutePath();
        } catch (IOException e) {
            AppLog.logException(e);
            return null;
        } finally {
            bitmap.recycle();
        }
    }
}
