/*
 * Handles a click on the registration screen by closing that activity's dialog and then submitting
 * the phone number with the flag set to true.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

/**
 * Closes the registration dialog, if shown, and submits the phone number for a code by call.
 */
public class DismissRegisterDialogCallListener implements View.OnClickListener {

    public final MyRegistrationActivity activity;

    public DismissRegisterDialogCallListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The dialog field can be null when no dialog was created, so it is checked before
        // dismissing; the submit below runs either way.
        if (this.activity.dialog != null) {
            this.activity.dialog.dismiss();
        }

        this.activity.submitPhoneNumber(true);
    }
}
