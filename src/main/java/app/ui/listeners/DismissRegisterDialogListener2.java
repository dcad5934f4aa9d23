package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

/**
 * Closes the registration dialog, if shown, and submits the phone number with the flag true.
 */
public class DismissRegisterDialogListener2 implements View.OnClickListener {

    public final MyRegistrationActivity activity;

    public DismissRegisterDialogListener2(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.dialog != null) {
            this.activity.dialog.dismiss();
        }

        this.activity.submitPhoneNumber(true);
    }
}
