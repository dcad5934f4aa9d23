/*
 * Reports onPlaybackFinished to an AudioPlayer's callback whenever the dialog it is attached to is
 * dismissed, by a button or otherwise.
 */
package app.media;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnDismissListener {
    public final AudioPlayer player;

    public DismissListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        this.player.listener.onPlaybackFinished();
    }
}
