/*
 * Runnable that shows the registration screen's invalid nickname alert with its localised title
 * and message.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.school.box.R;

public class InvalidNickRunnable implements Runnable {
	
	public final MyRegistrationActivity activity;
	
	public InvalidNickRunnable(MyRegistrationActivity activity) {
		this.activity = activity;
	}
	
	public void run() {				
		
		String title = activity.getString(R.string.invalid_nick);
		String message = activity.getString(R.string.invalid_nick_message);
		
		activity.showAlert(title, message);		
	}

}
