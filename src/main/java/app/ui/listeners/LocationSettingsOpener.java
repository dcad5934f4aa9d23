/*
 * Dialog button handler that opens the system location settings screen from the profile activity
 * for any button pressed, without waiting for a result.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import tv.ip.my.activities.ProfileActivity;

public class LocationSettingsOpener implements DialogInterface.OnClickListener {

    public final ProfileActivity activity;

    public LocationSettingsOpener(ProfileActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(gpsOptionsIntent);
    }

}
