/*
 * Runnable that shows the registration screen's duplicate nickname alert with its localised title
 * and message.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.school.box.R;

public class NickDuplicateRunnable implements Runnable {
	
	public final MyRegistrationActivity activity;
	
	public NickDuplicateRunnable(MyRegistrationActivity activity) {
		this.activity = activity;
	}
	
	public void run() {				
		
		String title = activity.getString(R.string.nick_duplicate);
		String message = activity.getString(R.string.nick_duplicate_message);

		activity.showAlert(title, message);
	}

}
