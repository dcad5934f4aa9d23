/*
 * Runs mute() through evaluateJavascript with no result callback; a fragment whose webView is null
 * makes the task a no-op, so posting it late does nothing.
 */
package app.youtube.player;

/**
 * Mutes the YouTube player (the page's mute()). Posted to the main looper, as the WebView must be driven from there.
 */
public class MuteTask implements Runnable
{
    public final PlayerFragment fragment;

    public MuteTask(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        if (this.fragment.webView == null) {
            return;
        }
        this.fragment.webView.evaluateJavascript("mute();", null);
    }
}
