package app.youtube.player;

import app.chat.AppContext;

/**
 * Rebuilds the player from scratch and starts playback; the player argument is not used.
 */
public class DelayedPlayTask implements Runnable {

    public DelayedPlayTask(YouTubePlayer player){
    }

    @Override
    public void run() {
        AppContext.settings.clearPlayer();
        AppContext.settings.reloadPlayer(true, false);
        AppContext.settings.startPlayback();
    }
}
