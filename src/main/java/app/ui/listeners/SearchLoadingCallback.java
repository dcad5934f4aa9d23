/*
 * Response listener that switches off the activity's loading indicator state after a search
 * request, on success or error.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class SearchLoadingCallback implements ResponseListener<Void> {

    public final BaseActivity activity;

    public SearchLoadingCallback(BaseActivity activity) {
        this.activity = activity;
    }

    public void onSuccess(Void response) {
        activity.setLoading(false);
    }

    public void onError(CommandResponse message) {
        activity.setLoading(false);
    }

}
