/*
 * Runnable that runs the player page's backward() script, then re-sends the fragment's last known
 * state to its controller with muted as false. It does nothing without a web view.
 */
package app.youtube.player;

public class BackwardCommand implements Runnable
{
    public final PlayerFragment fragment;

    public BackwardCommand(PlayerFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void run()
    {
        if (this.fragment.webView == null) {
            return;
        }

        this.fragment.webView.evaluateJavascript("backward();", null);
        this.fragment.controller.onStateChange(this.fragment.playerState, this.fragment.duration, this.fragment.position,
                false, this.fragment.volume, this.fragment.isLastItem);
    }
}
