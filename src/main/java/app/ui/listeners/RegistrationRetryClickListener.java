/*
 * Dialog button handler that turns location sharing off in the session settings, then sets the
 * location switch to match.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationRetryClickListener implements DialogInterface.OnClickListener {
    public final MyRegistrationActivity activity;
    
    public RegistrationRetryClickListener(MyRegistrationActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.appContext.settings.session.setIsSharingLocation(false, true);
        // The switch takes the app context's location-enabled state instead of assuming false.
        activity.locationSwitch.setChecked(activity.appContext.isLocationEnabled());
    }
}
