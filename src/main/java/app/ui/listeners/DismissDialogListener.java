/*
 * Click handler that only dismisses its dialog; unlike cancel, this does not fire the dialog's
 * cancel listener.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {

    public DismissDialogListener(BaseActivity activity) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
