/*
 * Click handler that only cancels the dialog it belongs to, so the dialog's cancel listener, if
 * one is set, runs too.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(BaseActivity2 activity) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
