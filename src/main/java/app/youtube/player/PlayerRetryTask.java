/*
 * Runnable that reloads the video through the player's view cast to VideoFragment.
 */
package app.youtube.player;

import chat.fragment.VideoFragment;

public class PlayerRetryTask implements Runnable {
    public final YouTubePlayer player;

    public PlayerRetryTask(YouTubePlayer player){
        this.player = player;
    }

    @Override
    public void run() {
        ((VideoFragment) player.view).loadVideo();
    }
}
