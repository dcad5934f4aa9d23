/*
 * Declares the callbacks a chat list's host implements for refresh, link, nick, title and item
 * events, player view lookup and an active check.
 */
package app.channel.model;

import app.media.AudioPlayer;

public interface ChatCallback
{
    void onRefresh();
    void   onWebViewUrl(String url);
    void   onNickClicked(String      nick);
    void   onTitleChanged(String title);
    void   onItemChecked(int position, boolean checked);
    boolean onItemSelected(ChatMessage message);
    AudioPlayer.PlaybackCallback getPlayerView();
    boolean isActive();
}
