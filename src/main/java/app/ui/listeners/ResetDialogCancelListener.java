/*
 * Dialog click handler that calls reset on the activity, whichever button was pressed, and ignores
 * the dialog and the button index.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class ResetDialogCancelListener implements DialogInterface.OnClickListener {

    private final BaseActivity activity;

    public ResetDialogCancelListener(BaseActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.reset();
    }
}
