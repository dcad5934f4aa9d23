/*
 * An immutable record read from the file transfer table; startFileCleaner compares each expiration
 * with the current time to decide which deletions to schedule.
 */
package app.channel.model;

/**
 * A file received by peer transfer, as stored in the file transfer table: where it lies and when
 * it is to be deleted (epoch milliseconds).
 */
public class FileEntry {
    public final String name;
    public final String path;
    public final long expiration;

    public FileEntry(String name, String path, String fileId, long dateAdded, long expiration) {
        this.name = name;
        this.path = path;
        this.expiration = expiration;
    }
}
