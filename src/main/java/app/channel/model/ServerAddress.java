/*
 * A mutable holder for the servers of one connection, filled from the settings. The copy
 * constructor builds a separate instance with the same four values, so later in-place changes to
 * one object don't reach the other.
 */
package app.channel.model;

/**
 * The servers one connection uses: the realtime (IRM) host and port, the MAS API server and the
 * static content server.
 */
public class ServerAddress {
    public String host;
    public int port;
    public String masServer;
    public String contentServer;

    public ServerAddress(String host, int port, String masServer, String contentServer) {
        this.host = host;
        this.port = port;
        this.masServer = masServer;
        this.contentServer = contentServer;
    }

    public ServerAddress(ServerAddress other) {
        this(other.host, other.port, other.masServer, other.contentServer);
    }
}
