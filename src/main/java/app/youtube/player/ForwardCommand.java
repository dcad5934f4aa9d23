/*
 * Runnable that runs the player page's forward() script, then re-sends the fragment's last known
 * state to its controller with muted as false. It does nothing without a web view.
 */
package app.youtube.player;

public class ForwardCommand implements Runnable
{
    public final PlayerFragment fragment;

    public ForwardCommand(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        if (this.fragment.webView == null) {
            return;
        }
        this.fragment.webView.evaluateJavascript("forward();", null);


        this.fragment.controller.onStateChange(this.fragment.playerState, this.fragment.duration, this.fragment.position,
                false, this.fragment.volume, this.fragment.isLastItem);
    }

}
