/*
 * Method-less marker type; YouTubePlayer casts its listener to ChannelConferenceFragment.
 */
package app.youtube.player;

public interface PlayerEventListener {
}
