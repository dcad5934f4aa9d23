/*
 * On success, hides progress and removes pending timer callbacks, leaving recordingDuration as it
 * is. On error, only progress is hidden.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class StopPollCallback implements ResponseListener {

    public final BaseActivity activity;

    public StopPollCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        Void response = (Void) o;
        activity.showProgress(false);
        activity.timerHandler.removeCallbacks(activity.timerRunnable);
    }

    @Override
    public void onError(CommandResponse response) {
        activity.showProgress(false);
    }

}
