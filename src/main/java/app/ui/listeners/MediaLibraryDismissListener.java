/*
 * Media library dialog button handler that dismisses the dialog; the constructor's activity
 * argument is not stored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryDismissListener implements DialogInterface.OnClickListener {

	public MediaLibraryDismissListener(MyMediaLibraryListActivity activity) {
		// dummy constructor
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
