/*
 * Has one member, filter, which a chat screen calls on the marker it keeps for its classes tab,
 * passing the typed text and whether to run now.
 */
package app.channel.model;

/**
 * A list of classes (rooms) that can be narrowed by a typed filter; forceGo asks for the
 * filtering to run now rather than being dropped. It is the chat marker a chat screen keeps for
 * its classes tab (ChatScreenContract.onChatMarker).
 */
public interface ClassesListFilterable extends ChatMarker {

    void filter(CharSequence filter, boolean forceGo);
}
