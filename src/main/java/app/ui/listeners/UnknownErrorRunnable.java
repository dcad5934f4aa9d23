/*
 * Runnable that shows the registration screen's unknown error alert with an empty title and a
 * localised message.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.school.box.R;

public class UnknownErrorRunnable implements Runnable {
	
	public final MyRegistrationActivity activity;
	
	public UnknownErrorRunnable(MyRegistrationActivity activity) {
		this.activity = activity;
	}
	
	public void run() {				
		
		String message = activity.getString(R.string.unknow_error_102);

		activity.showAlert("", message);
	}

}
