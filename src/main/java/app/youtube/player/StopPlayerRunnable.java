/*
 * Calls into the player page through evaluateJavascript and ignores the result (null callback);
 * when fragment.webView is null, the task returns without doing anything.
 */
package app.youtube.player;

/**
 * Stops the video in the YouTube player page (the page's stopVideo()). Posted to the main looper,
 * as the WebView must be driven from there.
 */
public class StopPlayerRunnable implements Runnable
{
    public final PlayerFragment fragment;

    public StopPlayerRunnable(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        if (this.fragment.webView == null) {
            return;
        }
        this.fragment.webView.evaluateJavascript("stopVideo();", null);
    }
}
