/*
 * On success, hides progress and posts the timer runnable without removing pending copies or
 * resetting recordingDuration. On error, only progress is hidden.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class StartPollCallback implements ResponseListener {

    public final BaseActivity activity;

    public StartPollCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        Void response = (Void) o;
        activity.showProgress(false);
        activity.timerHandler.post(activity.timerRunnable);
    }

    @Override
    public void onError(CommandResponse response) {
        activity.showProgress(false);
    }
}
