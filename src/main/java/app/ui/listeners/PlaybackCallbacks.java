package app.ui.listeners;

/**
 * A page that plays web content (the YouTube player, the web tab): told when the screen asks it to
 * load its content again. Pages that have nothing to reload keep the default.
 */
public interface PlaybackCallbacks {

    default void onRefreshRequested() {
    }
}
