/*
 * Method-less marker type; YouTubePlayer casts its view to VideoFragment before use.
 */
package app.youtube.player;

public interface PlayerView {
}
