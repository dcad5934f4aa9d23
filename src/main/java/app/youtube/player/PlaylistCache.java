/*
 * Holds one shared list; CopyOnWriteArrayList lets threads add or remove entries while others
 * iterate, without ConcurrentModificationException.
 */
package app.youtube.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entries held for the channel's playlist apart from the YouTube playlist; while any is held, a new
 * YouTube playlist leaves the player locked (YouTubePlayer.updatePlaylist).
 */
public class PlaylistCache {
    public final List<PlaylistItem> entries = new CopyOnWriteArrayList<>();
}
