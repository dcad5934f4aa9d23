/*
 * Sends unMute() through evaluateJavascript and discards any result; the webView field is read on
 * each run, and a null one ends the task without effect.
 */
package app.youtube.player;

/**
 * Turns the YouTube player's sound back on (the page's unMute()). Posted to the main looper, as the WebView must be driven from there.
 */
public class UnmuteTask implements Runnable
{
    public final PlayerFragment fragment;

    public UnmuteTask(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        if (this.fragment.webView == null) {
            return;
        }
        this.fragment.webView.evaluateJavascript("unMute();", null);
    }
}
