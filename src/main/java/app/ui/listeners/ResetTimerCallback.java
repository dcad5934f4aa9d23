/*
 * On success, hides progress, stops the recording timer and zeroes the duration without restarting
 * the timer, unlike PollRequestCallback. The result must be a String or null. On error, only
 * progress is hidden.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class ResetTimerCallback implements ResponseListener {

    public final BaseActivity activity;

    public ResetTimerCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        String response = (String) o;
        activity.showProgress(false);
        activity.timerHandler.removeCallbacks(activity.timerRunnable);
        activity.recordingDuration = 0;
    }

    @Override
    public void onError(CommandResponse response) {
        activity.showProgress(false);
    }
}
