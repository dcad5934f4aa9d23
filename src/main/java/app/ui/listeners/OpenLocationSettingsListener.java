package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import tv.ip.my.activities.MyProfileActivity;

/**
 * Opens the system location settings from a dialog button.
 */
public class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

    private final MyProfileActivity activity;

    public OpenLocationSettingsListener(MyProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the system screen so the user can turn location sources on.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
}
