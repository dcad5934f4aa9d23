/*
 * Dialog button handler that opens the system app-details screen for the activity's package
 * through the activity's settingsLauncher. If no activity can handle that Intent, it falls back to
 * the general application-management settings screen.
 */
package tv.ip.permission;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import tv.ip.my.activities.PermissionActivity;

public class SettingsClickListener implements DialogInterface.OnClickListener {
    public final PermissionActivity activity;

    public SettingsClickListener(PermissionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.parse("package:" + activity.packageName));
            activity.settingsLauncher.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // The fallback opens the application list rather than this app's page, so the user has
            // to find the app there themselves.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            activity.settingsLauncher.launch(intent, null);
        }
    }

}
