/*
 * Dialog button handler that cancels the dialog, so any cancel listener on it runs; the activity
 * argument is not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

public class ClassesCancelListener implements DialogInterface.OnClickListener {
	
	public ClassesCancelListener(ClassesActivity2 activity) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
}
