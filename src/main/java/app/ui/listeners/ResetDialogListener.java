/*
 * Dialog click handler that calls the activity's reset method for any button press and does not
 * close the dialog itself.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class ResetDialogListener implements DialogInterface.OnClickListener {

    private final BaseActivity activity;

    public ResetDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.reset();
    }
}
