/*
 * Closes its dialog on click; dismissing also fires any dismiss listener set on that dialog, such
 * as DismissListener.
 */
package app.media;

import android.content.DialogInterface;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
    public DismissOnClickListener(AudioPlayer player) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
