/*
 * Runnable that clears the app context's player, reloads it and starts playback, in that order;
 * YouTubePlayer.onStateChange posts it with a 500 ms delay.
 */
package app.youtube.player;

import app.chat.AppContext;

public class DelayedPlayTask implements Runnable {

    public DelayedPlayTask(YouTubePlayer player){
    }

    @Override
    public void run() {
        AppContext.instance.clearPlayer();
        AppContext.instance.reloadPlayer(true, false);
        AppContext.instance.startPlayback();
    }
}
