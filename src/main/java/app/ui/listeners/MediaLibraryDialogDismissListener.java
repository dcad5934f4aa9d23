/*
 * Dialog button handler for the media library screen that only dismisses the dialog; the activity
 * passed to the constructor is ignored.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.MyMediaLibraryListActivity;

public class MediaLibraryDialogDismissListener implements DialogInterface.OnClickListener {

	public MediaLibraryDialogDismissListener(MyMediaLibraryListActivity activity) {
		// dummy implementation
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

}
