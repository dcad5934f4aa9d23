/*
 * Response listener that turns off the activity's loading state once the request finishes, whether
 * it succeeded or failed.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class ListLoadingCallback implements ResponseListener<Void> {

    public final BaseActivity activity;

    public ListLoadingCallback(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Void response) {
        activity.setLoading(false);
    }

    @Override
    public void onError(CommandResponse message) {
        activity.setLoading(false);
    }

}
