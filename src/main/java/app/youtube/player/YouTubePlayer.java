/*
 * Keeps the state of the app's YouTube player and drives the VideoFragment held in view. Static
 * helpers turn YouTube links into a one-character prefix plus an id and back, with isYoutubeUrl as
 * the gate for each of them. The PlaylistState in cursor holds the list, the current index and the
 * autoPlay, showControls, tvMode and loop flags; updatePlaylist replaces it and onStateChange
 * reacts to player events by advancing, looping or refreshing. While locked is set, every accessor
 * that reads cursor reports no item or false. View work is posted to the main looper, and listener
 * is told of changes through OwnerRunnable.
 */
package app.youtube.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.channel.model.ChannelItem;
import app.chat.AppContext;
import chat.fragment.ChannelConferenceFragment;
import chat.fragment.OwnerRunnable;
import chat.fragment.VideoFragment;

public class YouTubePlayer {
    /**
     * PlaylistItem casts this to YoutubePlaylistFragment when editing or removing entries.
     */
    public PlayerObserver playlist = null;
    /**
     * Set when the app's playlist cache had entries at the last updatePlaylist; it hides cursor
     * from getCurrentItem, hasNext and the mode getters without clearing it.
     */
    public boolean locked = false;
    /**
     * Null when no playlist is applied; updatePlaylist re-parses into an existing instance instead
     * of replacing it.
     */
    public PlaylistState cursor = null;
    /**
     * Cast to ChannelConferenceFragment on every notification, so another implementation fails
     * with ClassCastException there.
     */
    public PlayerEventListener listener;
    public PlayerState state = PlayerState.UNSTARTED;
    public boolean muted = false;
    /**
     * Playlist data last applied, or null after a clear; compared ignoring case to skip repeats.
     */
    public String playlistId = "";
    public PlayerView view;
    public List<ChannelItem> queue = Collections.synchronizedList(new ArrayList<>());

    public enum PlayerState {
        UNSTARTED(-1),
        ENDED(0),
        PLAYING(1),
        PAUSED(2),
        BUFFERING(3),
        CUED(5);

        public final int code;

        PlayerState(int code) {
            this.code = code;
        }

        /**
         * Unknown codes, such as 4 which no constant carries, map to UNSTARTED.
         */
        public static PlayerState fromCode(int code) {
            for (PlayerState playerState : values()) {
                if (playerState.code == code) {
                    return playerState;
                }
            }
            return UNSTARTED;
        }
    }

    public static String encodeUrl(String url) {
        if (isYoutubeUrl(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getPathSegments().contains("watch") && uri.getQueryParameterNames().contains("v")) {
                if (uri.getScheme().equalsIgnoreCase("http")) {
                    return "@";
                }
                return uri.getScheme().equalsIgnoreCase("https") ? "!" : "";
            } else if (uri.getHost().equalsIgnoreCase("youtu.be")) {
                return "*";
            } else {
                if (isPlaylistUrl(url)) {
                    if (uri.getScheme().equalsIgnoreCase("http")) {
                        return "#";
                    }
                    return uri.getScheme().equalsIgnoreCase("https") ? "$" : "";
                }
                return "";
            }
        }
        return "";
    }

    public static boolean isPlaylistUrl(String url) {
        if (isYoutubeUrl(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getPathSegments().contains("playlist") && uri.getQueryParameterNames().contains("list")) {
                return true;
            }
        }
        return false;
    }

    public static String extractId(String url) {
        if (isYoutubeUrl(url)) {
            Uri uri = Uri.parse(url);
            String prefix = encodeUrl(url);
            if (prefix.equalsIgnoreCase("@") || prefix.equalsIgnoreCase("!")) {
                try {
                    String videoId = uri.getQueryParameter("v");
                    if (videoId != null) {
                        if (!videoId.isEmpty()) {
                            return videoId;
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (prefix.equalsIgnoreCase("*")) {
                try {
                    String segment = uri.getPathSegments().get(0);
                    if (segment != null) {
                        if (!segment.isEmpty()) {
                            return segment;
                        }
                    }
                } catch (Exception ignored) {
                }
            } else if (prefix.equalsIgnoreCase("#") || prefix.equalsIgnoreCase("$")) {
                try {
                    String listId = uri.getQueryParameter("list");
                    if (listId != null) {
                        if (!listId.isEmpty()) {
                            return listId;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    public static boolean isYoutubeUrl(String youTubeURL) {
        boolean valid = false;
        boolean success = true;

        if (youTubeURL != null && !youTubeURL.isEmpty()) {
            Uri uri = Uri.parse(youTubeURL);
            if (uri == null) {
                return false;
            }

            if (uri.getHost() == null || !uri.getHost().endsWith("youtube.com")) {
                if (uri.getHost() == null || !uri.getHost().endsWith("youtu.be")) {
                    success = false;
                } else if (uri.getPathSegments().isEmpty()) {
                } else {
                    valid = true;
                }
            } else if (!uri.getQueryParameterNames().contains("list") && !uri.getQueryParameterNames().contains("v")) {
                success = false;
            } else {
                valid = true;
            }
        } else {
            return false;
        }

        return success && valid;
    }

    /**
     * Reverses encodeUrl's prefixes; the playlist prefixes give only the site root because
     * PlaylistItem.getUrl supplies "playlist?list=" and the id. An unknown prefix gives "".
     */
    public static String prefixToUrl(String prefix) {
        if (prefix.equalsIgnoreCase("@")) {
            return "http://www.youtube.com/watch?v=";
        }
        if (prefix.equalsIgnoreCase("!")) {
            return "https://www.youtube.com/watch?v=";
        }
        if (prefix.equalsIgnoreCase("*")) {
            return "https://youtu.be/";
        }
        if (prefix.equalsIgnoreCase("#")) {
            return "http://www.youtube.com/";
        }
        if (prefix.equalsIgnoreCase("$")) {
            return "https://www.youtube.com/";
        }
        return "";
    }

    /**
     * Null while locked or with no cursor; otherwise whatever the PlaylistState reports as
     * current.
     */
    public PlaylistItem getCurrentItem() {
        PlaylistState playlistState;
        if (locked || (playlistState = cursor) == null) {
            return null;
        }
        return playlistState.currentMedia();
    }

    /**
     * True only when the index is before the last item; an empty list gives false since its size
     * minus one is -1.
     */
    public boolean hasNext() {
        PlaylistState playlistState;
        return !locked && (playlistState = cursor) != null && playlistState.currentIndex < playlistState.mediaList.size() - 1;
    }

    /**
     * With autoPlay the item counts even if controls are hidden; in both cases a current item must
     * exist.
     */
    public boolean hasCurrentItem() {
        return (isAutoPlay() || (!locked && cursor != null && cursor.showControls)) && getCurrentItem() != null;
    }

    /** True while the player page is buffering the current video. */
    public boolean isLoading() {
        return !locked && cursor != null && state == PlayerState.BUFFERING;
    }

    /**
     * The page reports the playing position (seconds); it is kept as the current item's start, so a
     * reload of the player (loadVideo) goes on from there.
     */
    public void onPlayerTimeEvent(int timeSec) {
        PlaylistItem item = getCurrentItem();
        if (item != null) {
            item.startSeconds = timeSec;
        }
    }

    public boolean isAutoPlay() {
        PlaylistState playlistState;
        return !locked && (playlistState = cursor) != null && playlistState.autoPlay;
    }

    public boolean isTvMode() {
        PlaylistState playlistState;
        return !locked && (playlistState = cursor) != null && playlistState.tvMode;
    }

    /**
     * The finished item's startSeconds goes back to 0 so it plays from the start if chosen again,
     * then the index moves on and the view reloads on the main thread. An exception from
     * currentMedia is swallowed before the increment, leaving the index unchanged.
     */
    public void playNext() {
        if (hasNext()) {
            PlaylistState playlistState = cursor;
            Objects.requireNonNull(playlistState);
            try {
                if (playlistState.currentIndex < playlistState.mediaList.size() - 1) {
                    playlistState.currentMedia().startSeconds = 0;
                    playlistState.currentIndex++;
                }
            } catch (Exception ignored) {
            }
            new Handler(Looper.getMainLooper()).post(new PlayerRedrawTask(this));
        }
    }

    /**
     * state and muted are stored before the listener is notified. The branch below goes by
     * declaration ordinal, not by code: UNSTARTED (0) and PAUSED (3) refresh the player, ENDED (1)
     * advances, loops or refreshes, PLAYING (2) schedules DelayedPlayTask after 500 ms, and
     * BUFFERING (4) and CUED (5) only update state and notify.
     */
    public void onStateChange(final PlayerState playerState, int duration, int position, final boolean muted, int volume, final boolean autoAdvance) {
        if (AppContext.debugEnabled) {
            Log.d("YTPLAYERLOG", "onPlayerStateChange: " + playerState.name());
        }
        state = playerState;
        this.muted = muted;

        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new OwnerRunnable((ChannelConferenceFragment) listener));
        }

        final int ordinal = playerState.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                // On end, advance if possible, else loop back to the start when loop is set, else
                // refresh.
                if (autoAdvance && hasNext()) {
                    playNext();
                    return;
                } else if (autoAdvance && !locked && cursor != null && cursor.loop) {
                    if (!locked) {
                        PlaylistState playlistState = cursor;
                        if (playlistState != null) {
                            // restart the playlist from its first item
                            try {
                                playlistState.currentIndex = 0;
                                playlistState.currentMedia().startSeconds = 0;
                            } catch (Exception ignored) {
                            }
                            new Handler(Looper.getMainLooper()).post(new PlayerRefreshTask(this));
                            return;
                        }
                        return;
                    }
                } else {
                    AppContext.instance.refreshPlayer();
                    return;
                }
            } else if (ordinal != 2) {
                if (ordinal != 3) {
                    return;
                }
            } else {
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedPlayTask(this), 500L);
                return;
            }
        }
        AppContext.instance.refreshPlayer();
    }

    /**
     * Does nothing when no view is attached or the fragment has no YouTube fragment yet.
     */
    public void pause() {
        PlayerView view = this.view;
        if (view == null) return;

        VideoFragment fragment = (VideoFragment) view;
        if (AppContext.debugEnabled) {
            Log.d("WYTPLAYERLOG", "pauseVideo()");
        }
        if (fragment.youtubeFragment != null) {
            fragment.youtubeFragment.pausePlayback();
        }
    }

    /** Plays again a video left paused (e.g. when the app went to the background). */
    public void resume() {
        PlayerView view = this.view;
        if (view == null) return;

        VideoFragment fragment = (VideoFragment) view;
        // Only a PAUSED state triggers the toggle, so a call while playing, buffering or stopped
        // leaves the video as it is.
        if (fragment.youtubeFragment != null && state == PlayerState.PAUSED) {
            fragment.youtubeFragment.togglePlayback();
        }
    }

    public void updatePlaylist(String playlistData) {
        // Runs only when playlistData differs from playlistId ignoring case, so a repeat of the
        // same data does nothing. "{}" is treated as a clear; since playlistId then becomes null,
        // a later "{}" passes this test again and repeats the teardown.
        if ((playlistId != null || playlistData != null) && (playlistId == null || !playlistId.equalsIgnoreCase(playlistData))) {
            if (AppContext.debugEnabled) {
                Log.d("YTPLAYERLOG", "updatePlaylist: " + playlistData);
            }
            if (playlistData != null && playlistData.equalsIgnoreCase("{}")) {
                playlistData = null;
            }
            // Each applied change resets the reported state and mute flag before the new playlist
            // is handled.
            state = PlayerState.UNSTARTED;
            muted = false;
            playlistId = playlistData;
            if (playlistData != null) {
                if (cursor == null) {
                    cursor = new PlaylistState(playlistData);
                } else {
                    cursor.parse(playlistData);
                }
                // A non-empty playlist cache locks the player: the new cursor is kept but hidden,
                // the video is stopped and unloaded, and the listener is notified.
                if (!AppContext.instance.playlistCache.entries.isEmpty()) {
                    locked = true;
                    PlayerView playerView = view;
                    if (playerView != null) {
                        ((VideoFragment) playerView).stopVideo();
                        ((VideoFragment) playerView).unloadPlayer();
                        state = PlayerState.UNSTARTED;
                        muted = false;
                        AppContext.instance.refreshPlayer();
                    }
                    if (listener != null) {
                        new Handler(Looper.getMainLooper()).post(new OwnerRunnable((ChannelConferenceFragment) listener));
                        return;
                    }
                    return;
                }
                // Unlocked: with neither autoPlay nor showControls the player is torn down;
                // otherwise it is loaded only if the playlist has a current item, and on this path
                // the listener is not notified.
                locked = false;
                if (!cursor.autoPlay && !cursor.showControls) {
                    PlayerView playerView = view;
                    if (playerView != null) {
                        ((VideoFragment) playerView).stopVideo();
                        ((VideoFragment) playerView).unloadPlayer();
                        AppContext.instance.refreshPlayer();
                        return;
                    }
                    return;
                } else if (cursor.currentMedia() != null) {
                    PlayerView playerView = view;
                    if (playerView != null) {
                        ((VideoFragment) playerView).loadPlayer();
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            // Clearing: the view is torn down before cursor is dropped, then the listener is told.
            locked = false;
            PlayerView playerView = view;
            if (playerView != null) {
                ((VideoFragment) playerView).stopVideo();
                ((VideoFragment) playerView).unloadPlayer();
                AppContext.instance.refreshPlayer();
            }
            cursor = null;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new OwnerRunnable((ChannelConferenceFragment) listener));
            }
        }
    }
}
