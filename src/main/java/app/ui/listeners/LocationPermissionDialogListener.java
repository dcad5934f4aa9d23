/*
 * Dialog handler that turns off location sharing in the session settings. It then sets the profile
 * location switch to whatever the app context now reports for location enabled.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ProfileActivity;

public class LocationPermissionDialogListener implements DialogInterface.OnClickListener {

    private final ProfileActivity activity;

    public LocationPermissionDialogListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.appContext.settings.session.setIsSharingLocation(false, true);
        // The switch is read back from isLocationEnabled rather than simply set to false, so it
        // shows the state the app actually ended up in.
        activity.locationSwitch.setChecked(activity.appContext.isLocationEnabled());
    }
}
