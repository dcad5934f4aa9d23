/*
 * Closes the dialog with cancel and then asks the activity's controller to load its current item
 * again, passing false and the inverse of the controller's active flag.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public class CancelAndLoadDialogListener implements DialogInterface.OnClickListener {

    private final BaseActivity activity;

    public CancelAndLoadDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.controller.load(activity.controller.getCurrent(), false, !activity.controller.isActive());
    }
}
