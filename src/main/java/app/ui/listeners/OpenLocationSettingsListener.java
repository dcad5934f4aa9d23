/*
 * Dialog handler that opens the system location source settings screen from the profile activity.
 * It does not close the dialog itself or change any app state.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import tv.ip.my.activities.ProfileActivity;

public class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

    private final ProfileActivity activity;

    public OpenLocationSettingsListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
}
