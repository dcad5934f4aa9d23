/*
 * Dialog button handler for the registration screen that opens the system location source settings
 * page. The dialog itself is not dismissed here, and the activity is kept only to start the
 * settings intent.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationLocationSettingsListener implements DialogInterface.OnClickListener  {

	public final MyRegistrationActivity registrationActivity;
	
	public RegistrationLocationSettingsListener(MyRegistrationActivity activity) {
		registrationActivity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		registrationActivity.startActivity(intent);		
	}

}
