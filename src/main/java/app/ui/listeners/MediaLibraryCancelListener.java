/*
 * Dialog button handler that only cancels its own dialog; it does not keep the activity it is
 * given.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryCancelListener implements DialogInterface.OnClickListener {

    public MediaLibraryCancelListener(MyMediaLibraryListActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
