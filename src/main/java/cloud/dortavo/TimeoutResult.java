/*
 * Error result built for a timed-out command, carrying the message "timeout".
 */
package cloud.dortavo;

public class TimeoutResult extends CommandResponse {

	public TimeoutResult() {
		success = true;
		message = "timeout";
	}
	
}
