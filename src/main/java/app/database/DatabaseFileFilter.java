/*
 * A file filter that selects regular files whose name starts with the given database name, so a
 * directory listing yields one database's files.
 */
package app.database;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files of one database: the database file itself and its companions (journal, wal,
 * shm), which all start with the database name.
 */
public class DatabaseFileFilter implements FileFilter {

    public final ChatDatabase database;
    public final String databaseName;

    public DatabaseFileFilter(ChatDatabase database, String databaseName) {
        this.database = database;
        this.databaseName = databaseName;
    }

    @Override
    public boolean accept(File file) {
        // The match is by prefix only: with databaseName "chat", both "chat-wal" and "chat2" pass,
        // and directories never do.
        return file.isFile() && file.getName().startsWith(databaseName);
    }
}
