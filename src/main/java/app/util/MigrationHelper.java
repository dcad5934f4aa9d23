package app.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Small helpers the code calls for database migration (recreateTable) and a button's top icon.
 */
public class MigrationHelper {

    /** A failed table migration: logs the failure, drops the table and creates it anew (empty). */
    public static void recreateTable(SQLiteException e, SQLiteDatabase database, String dropSql, String createSql) {
        Log.w("DATABASELOG", "recreateTable: " + e.getMessage());
        database.execSQL(dropSql);
        database.execSQL(createSql);
    }

    // ---------------------------------------------------------------- views

    /** Puts the drawable resource above the button's text; the other three places get the given drawables. */
    public static void setCompoundDrawable(Fragment fragment, int resId, TextView view, Drawable left, Drawable right, Drawable bottom) {
        Drawable top = ContextCompat.getDrawable(fragment.requireContext(), resId);
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }
}
