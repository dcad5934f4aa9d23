/*
 * Declares the Room database that holds fact rows and fact models, and hands out one shared
 * instance per process through getInstance.
 */
package tv.ip.analytics.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

import tv.ip.analytics.dao.FactDao;
import tv.ip.analytics.dao.FactModelDao;

/**
 * This is the actual SQLite Room database
 */
public abstract class FactDatabase extends RoomDatabase {
    // For Singleton instantiation
    public static volatile FactDatabase INSTANCE;
    public static final FactDatabase.Companion Companion = new FactDatabase.Companion(null);

    public abstract FactDao factDao();

    public abstract FactModelDao modelDao();

    /**
     * Opens the database once per process (Room finds the generated FactDatabase_Impl by name).
     */
    public static FactDatabase getInstance(Context context) {
        FactDatabase instance = INSTANCE;
        if (instance == null) {
            // The lock and the second read of the volatile field let only one thread build the
            // database, while later calls return without locking.
            synchronized (FactDatabase.class) {
                instance = INSTANCE;
                if (instance == null) {
                    // The application context keeps the long-lived instance from holding a
                    // shorter-lived context; the database file is named fact_database.
                    instance = Room.databaseBuilder(context.getApplicationContext(), FactDatabase.class, "fact_database").build();
                    INSTANCE = instance;
                }
            }
        }
        return instance;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {}
    }
}
