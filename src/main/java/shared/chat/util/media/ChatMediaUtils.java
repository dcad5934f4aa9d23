/*
 * Static helpers with no shared state, grouped around chat media. The index helpers create or drop
 * the chat database's lookup indexes. clearMedia walks one conversation and deletes each message.
 * Through deleteMediaFile and isAppFile, it also deletes the message's media file, when that file
 * sits in the app's own directories and no remaining message uses it. decodeScaled and
 * rotateBitmap load a picture at a reduced size and turn it upright. The rest serve list and
 * screen code: search highlighting, quiz answer buttons and the sent count of a limited chat.
 */
package shared.chat.util.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.channel.model.ChatMessage;
import app.database.ChatDatabase;
import app.media.AppLog;

/**
 * Helpers for chat media and chat lists: the chat database's indexes, deleting the app's own media
 * files, decoding/rotating pictures, highlighting a search match, quiz answer buttons and the daily
 * sent-message count of a limited channel chat.
 */
public class ChatMediaUtils {

    // ---------------------------------------------------------------- database indexes

    public static void createIndexes(SQLiteDatabase database) {
        // IF NOT EXISTS makes repeated calls harmless; the index names must match the ones
        // dropIndexes drops.
        database.execSQL("CREATE INDEX IF NOT EXISTS index_message_target ON my_private_message(target_user, seq)");
        database.execSQL("CREATE INDEX IF NOT EXISTS index_message_source ON my_private_message(source_id, sender)");
        database.execSQL("CREATE INDEX IF NOT EXISTS index_group_message_status ON my_group_message_status(message_id)");
    }

    /**
     * Drops exactly the three indexes createIndexes makes; IF EXISTS lets it run when they are
     * absent.
     */
    public static void dropIndexes(SQLiteDatabase database) {
        database.execSQL("DROP INDEX IF EXISTS index_message_target");
        database.execSQL("DROP INDEX IF EXISTS index_message_source");
        database.execSQL("DROP INDEX IF EXISTS index_group_message_status");
    }

    public static void createSecondaryIndexes(SQLiteDatabase database) {
        database.execSQL("CREATE INDEX IF NOT EXISTS index_file ON file_transfer(file)");
    }

    // ---------------------------------------------------------------- media files

    /**
     * Deletes a media file when it lies in the app's own storage (files, cache or external files);
     * paths elsewhere, e.g. a picture picked from the gallery, are left alone.
     */
    public static boolean deleteMediaFile(Context context, String path) {
        if (context == null || path == null || path.isEmpty()) return false;
        if (path.startsWith("file://")) path = path.substring("file://".length());
        if (path.contains("://")) return false;
        try {
            // The canonical form resolves .. parts and symbolic links, so isAppFile compares the
            // real location; for example, files/../other becomes a path outside files.
            File file = new File(path).getCanonicalFile();
            // Directories and missing files return false and nothing is deleted.
            if (!file.isFile() || !isAppFile(context, file)) return false;
            return file.delete();
        } catch (IOException e) {
            AppLog.logException(e);
            return false;
        }
    }

    private static boolean isAppFile(Context context, File file) throws IOException {
        String filePath = file.getPath();
        // The external directories can be null, for example without mounted storage; such roots
        // are skipped in the loop.
        File[] roots = {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null), context.getExternalCacheDir()};
        for (File root : roots) {
            // The trailing separator stops a sibling directory with the same prefix, like files2
            // next to files, from counting, and stops the root itself from matching.
            if (root != null && filePath.startsWith(root.getCanonicalPath() + File.separator)) return true;
        }
        return false;
    }

    /**
     * Clears a conversation (delete/clear chat): its messages are deleted, with their media files
     * that are the app's (sent or downloaded images, audio, video, documents and stickers) and
     * that no other message still refers to.
     */
    public static void clearMedia(Context context, String target) {
        if (target == null || ChatDatabase.instance == null) return;
        // Integer.MAX_VALUE as the limit fetches the whole conversation at once.
        List<ChatMessage> messages = ChatDatabase.instance.getPrivateMessages(target, Integer.MAX_VALUE, 0);
        for (ChatMessage message : messages) {
            // The message is deleted before the count below, so a count of 0 means no other
            // message still names the same file.
            ChatDatabase.instance.deletePrivateMessage(message.sequence);
            // Only files the app produced or fetched are candidates: an outgoing message, or
            // downloaded media, that has a URI.
            if (!(message.isOutgoing() || message.mediaDownloaded) || message.mediaUri == null) continue;
            int type = message.mediaType;
            // Media types other than these keep their files.
            if (type == 1 || type == 2 || type == 3 || type == 5 || type == 13) {
                if (ChatDatabase.instance.countPrivateMessagesByMediaUri(message.mediaUri) == 0) {
                    deleteMediaFile(context, message.mediaUri);
                }
            }
        }
    }

    // ---------------------------------------------------------------- pictures

    /** Decodes an image file at a power-of-two scale that keeps it at least width x height. */
    public static Bitmap decodeScaled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read and no pixels are allocated; an unreadable
        // file leaves both sizes at -1, so the scale stays 1 and the final decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (options.outWidth > width || options.outHeight > height) {
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            // The scale doubles while the halved image still covers the target. For 4000x3000 into
            // 1000x750 the halves are 2000x1500: scales 1 and 2 pass, at 4 the check fails (500 <
            // 1000), so 4 is kept and the result is 1000x750.
            while ((halfWidth / sampleSize) >= width && (halfHeight / sampleSize) >= height) {
                sampleSize *= 2;
            }
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Turns a bitmap upright according to its EXIF orientation. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        // Flips, transpose and transverse combine a rotation with a mirror through postScale(-1,
        // 1).
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                // A normal or unknown orientation returns the same bitmap, not a copy.
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself, which must not be recycled; otherwise the
        // source is freed and the caller holds only the new bitmap.
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    // ---------------------------------------------------------------- lists and screens

    /** The text with every case-insensitive occurrence of query in the given colour. */
    public static CharSequence highlight(String text, String query, int color) {
        if (text == null || query == null || query.isEmpty()) return text;
        SpannableString spannable = new SpannableString(text);
        // Matching runs on lower-cased copies in the default locale, while the spans are set on
        // the original text.
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0) {
            // Lower-casing can change the length, so the end is clamped to the original text.
            int end = Math.min(start + lowerQuery.length(), text.length());
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes at the end of each match, so matches never overlap: in banana,
            // ana is coloured only at 1 to 4.
            start = lowerText.indexOf(lowerQuery, end);
        }
        return spannable;
    }

    /** A full-width answer button; its tag holds the answer id, which the click reads back. */
    public static Button createButton(Context context, int answerId, String text) {
        Button button = new Button(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // setAllCaps(false) shows the answer text as written.
        button.setAllCaps(false);
        button.setText(text);
        // The id is boxed as an Integer tag, so the click handler has to read it back as an
        // Integer.
        button.setTag(answerId);
        return button;
    }

    /** Counts one more message sent today in a limited channel chat. */
    public static void refreshChat(String chatId) {
        if (chatId == null || ChatDatabase.instance == null) return;
        // The count and the timestamp are written as two separate calls; both are skipped when no
        // database exists.
        ChatDatabase.instance.incrementSentMessagesCount(chatId);
        ChatDatabase.instance.setLastSentMessageTs(chatId, System.currentTimeMillis());
    }
}
