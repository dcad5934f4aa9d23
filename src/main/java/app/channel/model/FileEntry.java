package app.channel.model;

/** A received file kept in the file_transfer table until it expires. */
public class FileEntry {
    public final String name;
    public final String path;
    public final String fileId;
    public final long dateAdded;
    public final long expiration;

    public FileEntry(String name, String path, String fileId, long dateAdded, long expiration) {
        this.name = name;
        this.path = path;
        this.fileId = fileId;
        this.dateAdded = dateAdded;
        this.expiration = expiration;
    }
}
