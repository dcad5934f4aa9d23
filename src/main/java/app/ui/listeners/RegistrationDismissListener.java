/*
 * Dialog button handler that only dismisses its own dialog; it does not keep the activity it is
 * given.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationDismissListener implements DialogInterface.OnClickListener {

    public RegistrationDismissListener(MyRegistrationActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
