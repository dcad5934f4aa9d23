package app.channel.model;

import app.media.AudioPlayer;

/**
 * The view side of a chat screen, notified of refreshes, messages, errors and playback.
 */
public interface ChatCallback
{
    void onRefresh();
    void   onMessage(String message);
    void   onError2(String      error);
    void   onTitleChanged(String title);
    void   onStateChanged(int state, boolean isLive);
    boolean onItemSelected(ChatMessage message);
    AudioPlayer.PlaybackCallback getPlayerView();
    boolean isActive();
}
