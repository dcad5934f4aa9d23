/*
 * Runnable that shows the registration screen's alert for an invitation code that does not exist.
 * Any exception while loading the strings or showing the alert is caught and ignored.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.school.box.R;

public class InvitationCodeErrorRunnable implements Runnable {
	
	public final MyRegistrationActivity activity;
	
	public InvitationCodeErrorRunnable(MyRegistrationActivity activity) {
		this.activity = activity;
	}
	
	public void run() {				
		try {
			
			String title = activity.getString(R.string.invitation_code_not_exist_title);
			String message = activity.getString(R.string.invitation_code_not_exist_message);
			
			activity.showAlert(title, message);
			
		} catch (Exception e) {		}
	}
	
}
