/*
 * Switches the registration screen to phone registration after closing any registration dialog
 * that is open.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.MyRegistrationActivity;

public class PhoneRegisterClickListener implements View.OnClickListener {

    public final MyRegistrationActivity activity;

    public PhoneRegisterClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.dialog != null) {
            this.activity.dialog.dismiss();
        }
        // The dialog is dismissed first, so it does not stay on screen over the new registration
        // state.
        activity.setState(MyRegistrationActivity.RegistrationState.PHONE_REGISTER);
    }
}
