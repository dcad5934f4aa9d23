/*
 * Cancels the dialog it is attached to, whichever button is pressed; the constructor's activity
 * argument is ignored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class CancelDialogClickListener implements DialogInterface.OnClickListener {

    public CancelDialogClickListener(BaseActivity activity) { }

    @Override
    public void onClick(DialogInterface dialog, int  which) {
        dialog.cancel();
    }

}
