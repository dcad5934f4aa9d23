/*
 * Receives changes to the open and ready states as booleans, and a close request.
 */
package app.channel.model;

public interface ChannelListener {

    void setOpen(boolean open);

    void setReady(boolean ready);

    void close();
}
