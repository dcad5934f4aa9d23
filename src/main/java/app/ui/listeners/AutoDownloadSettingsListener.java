/*
 * Dialog click handler that saves one auto-download selection. It copies the checkbox array and
 * assigns it to one of four AppSettings fields, chosen by the type's ordinal. It then persists the
 * array as a space-separated string under the matching key, refreshes the settings screen's status
 * texts and dismisses the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import java.util.Locale;
import java.util.Objects;

import app.chat.AppSettings;
import app.database.ChatDatabase;
import tv.ip.my.activities.ChatSettingsActivity;

public class AutoDownloadSettingsListener  implements DialogInterface.OnClickListener {

	public final boolean [] selection;
	public final ChatSettingsActivity activity;
	public final AppSettings.AutoDownloadType settingsType;
	
	public AutoDownloadSettingsListener(ChatSettingsActivity activity, AppSettings.AutoDownloadType settingsType, boolean [] selection) {
		this.activity = activity;
		this.settingsType = settingsType;
		this.selection = selection;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		String key = "";
		
		AppSettings settings = activity.appContext.settings;
		AppSettings.AutoDownloadType type = settingsType;
		// The clone is stored, so later changes to the dialog's live selection array leave the
		// saved setting unchanged.
		boolean[] values = selection.clone();
		
		Objects.requireNonNull(settings);
		// Ordinals 0 to 3 each select a field and key. Any other ordinal leaves the key empty, so
		// nothing is persisted for it.
		switch (type.ordinal()) {
			case 0:
				settings.autoDownloadChatWifi = values;
				key = "auto_download_chat_wifi_key";
				break;
			case 1:
				settings.autoDownloadChatMobile = values;
				key = "auto_download_chat_mobile_key";
				break;
			case 2:
				settings.autoDownloadChannelWifi = values;
				key = "auto_download_channel_wifi_v3_key";
				break;
			case 3:
				settings.autoDownloadChannelMobile = values;
				key = "auto_download_channel_mobile_v2_key";
				break;
			default:
				break;
		}
		
		if (!key.isEmpty()) {
			String value = "";
			// Example: {true, false, true} builds "true false true " and is trimmed to "true false
			// true".
			for (boolean flag : values) {
				value += String.format(Locale.ENGLISH, "%b ", flag);
			}
			value = value.trim();
			
			ChatDatabase.instance.setStringSetting(key, value);
		}

		// The status texts are refreshed and the dialog dismissed even when no key matched.
		activity.updateStatusTexts();
		
		dialog.dismiss();
	}

}
