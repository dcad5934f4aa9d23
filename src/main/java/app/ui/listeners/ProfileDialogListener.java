/*
 * Dialog button handler that turns off location sharing in the session settings, then sets the
 * location switch from the app's current location-enabled state.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ProfileActivity;

public class ProfileDialogListener implements DialogInterface.OnClickListener {

    public final ProfileActivity activity;

    public ProfileDialogListener(ProfileActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        activity.appContext.settings.session.setIsSharingLocation(false, true);
        activity.locationSwitch.setChecked(activity.appContext.isLocationEnabled());
    }

}
