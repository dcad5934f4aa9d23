/*
 * Dialog button handler that dismisses the dialog without cancelling it; the activity argument is
 * not kept.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

public class ClassesDismissListener implements DialogInterface.OnClickListener {

	public ClassesDismissListener(ClassesActivity2 activity) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
