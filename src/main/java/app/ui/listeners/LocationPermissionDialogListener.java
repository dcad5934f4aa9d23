package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyProfileActivity;

/**
 * On the dialog button, disables location in the session and syncs the checkbox with the
 * controller.
 */
public class LocationPermissionDialogListener implements DialogInterface.OnClickListener {

    private final MyProfileActivity activity;

    public LocationPermissionDialogListener(MyProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.controller.settings.session.setLocationEnabled(false, true);
        // The checkbox reflects the controller's value rather than being forced to false.
        activity.locationCheckBox.setChecked(activity.controller.isLocationEnabled());
    }
}
