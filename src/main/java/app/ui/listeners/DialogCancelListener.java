/*
 * Dialog button handler that cancels the dialog it is attached to; the activity given to the
 * constructor is not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

public class DialogCancelListener implements DialogInterface.OnClickListener {

    public DialogCancelListener(ClassesActivity2 activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
