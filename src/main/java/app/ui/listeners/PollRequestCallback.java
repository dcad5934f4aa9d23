package app.ui.listeners;

import cloud.dortavo.ApiClient;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

/**
 * On success, hides progress and restarts the recording timer from zero. Pending timer callbacks
 * are removed before the reset and repost, so only one copy stays queued. On error, removes this
 * request from the recording client and hides progress.
 */
public class PollRequestCallback implements ResponseListener {

    public final BaseActivity activity;
    public final ApiClient.Request request;

    public PollRequestCallback(BaseActivity activity, ApiClient.Request request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void onSuccess(Object o) {
        Void response = (Void) o;

        activity.showProgress(false);
        activity.timerHandler.removeCallbacks(activity.timerRunnable);
        activity.recordingDuration = 0;
        activity.timerHandler.post(activity.timerRunnable);
    }

    @Override
    public void onError(CommandResponse response) {
        activity.recordingClient.removeRequest(request);
        activity.showProgress(false);
    }
}
