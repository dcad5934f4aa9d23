/*
 * A plain holder for one incoming file: its transfer id, source address and port, sizes and target
 * file, with no behaviour of its own.
 */
package app.core.transfer.model;

import java.io.File;

/** A file announced by the session for reception: where it is sent and where it is written. */
public class FileTransferInfo {
    public long transferId;
    public String address;
    public int port;
    public long fileSize;
    public int packetSize;
    public File file;
}
