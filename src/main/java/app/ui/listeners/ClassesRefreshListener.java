/*
 * Dialog button handler that marks the classes screen as having requested a refresh, then asks the
 * app context to reload classes for the current nickname.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import tv.ip.my.activities.ClassesActivity2;

public class ClassesRefreshListener implements DialogInterface.OnClickListener {
	
	public final ClassesActivity2 activity;

	public ClassesRefreshListener(ClassesActivity2 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.refreshRequested = true;
		activity.appContext.loadClasses(activity.appContext.getNickname(), true, true);
	}
	
}
