package app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Small helpers the code calls for database migration (recreateTable), building strings, labels
 * with a prefix, debug logging and a button's top icon.
 */
public class MigrationHelper {

    /** A failed table migration: logs the failure, drops the table and creates it anew (empty). */
    public static void recreateTable(SQLiteException e, SQLiteDatabase database, String dropSql, String createSql) {
        Log.w("DATABASELOG", "recreateTable: " + e.getMessage());
        database.execSQL(dropSql);
        database.execSQL(createSql);
    }

    // ---------------------------------------------------------------- strings

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder join(String first, String second) {
        return newBuilder(first).append(second);
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String joinStrings(String first, String second) {
        return first + second;
    }

    /** The prefix followed by the string resource, e.g. an emoji before a media label. */
    public static String getStringWithPrefix(Context context, int resId, StringBuilder prefix) {
        return prefix.append(context.getString(resId)).toString();
    }

    // ---------------------------------------------------------------- logging

    public static void logWithValue(String message, int value, String tag) {
        Log.d(tag, message + value);
    }

    public static void logAppended(StringBuilder message, int value, String tag) {
        Log.d(tag, message.append(value).toString());
    }

    // ---------------------------------------------------------------- views

    /** Puts the drawable resource above the button's text; the other three places get the given drawables. */
    public static void setCompoundDrawable(Fragment fragment, int resId, TextView view, Drawable left, Drawable right, Drawable bottom) {
        Drawable top = ContextCompat.getDrawable(fragment.requireContext(), resId);
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
}
