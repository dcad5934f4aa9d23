/*
 * Dialog button handler for the chat settings screen that only dismisses the dialog; the activity
 * passed in is ignored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ChatSettingsActivity;

public class ChatSettingsDismissListener implements DialogInterface.OnClickListener  {

	public ChatSettingsDismissListener(ChatSettingsActivity activity) {
		// dummy constructor
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
