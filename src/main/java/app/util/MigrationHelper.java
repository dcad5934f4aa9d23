/*
 * Recovers a table whose migration threw: logs the exception message, then runs dropSql and
 * createSql in that order, so the table comes back without its old rows.
 */
package app.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/** The fallback for a table whose database migration failed. */
public class MigrationHelper {

    /** A failed table migration: logs the failure, drops the table and creates it anew (empty). */
    public static void recreateTable(SQLiteException e, SQLiteDatabase database, String dropSql, String createSql) {
        Log.w("DATABASELOG", "recreateTable: " + e.getMessage());
        database.execSQL(dropSql);
        database.execSQL(createSql);
    }
}
