/*
 * Main-thread task that makes the player's view, cast to VideoFragment, load the video again;
 * playNext posts it.
 */
package app.youtube.player;

import chat.fragment.VideoFragment;

public class PlayerRedrawTask implements Runnable {
    public final YouTubePlayer player;

    public PlayerRedrawTask(YouTubePlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        ((VideoFragment) player.view).loadVideo();
    }
}
