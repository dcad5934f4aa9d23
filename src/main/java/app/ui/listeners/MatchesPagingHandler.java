/*
 * Response callback for a match request. On success it logs the payload and moves the activity to
 * the next match. On error it logs, then on the UI thread restores the match view and shows a
 * connection-error toast, unless the activity is finishing or destroyed.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.Toast;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MatchesActivity;

public class MatchesPagingHandler extends JsonResponseCallback {

    public final MatchesActivity activity;

    public MatchesPagingHandler(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(Object data, NotificationType type) throws JSONException {

        // If data is null, toString throws and the catch skips only the log, so the flow still
        // continues.
        try {
            AppLog.log("POLLLOG", data.toString());
        } catch (Exception ignored) {

        }

        // Advances to currentIndex + 1, e.g. from index 2 to 3; bounds are left to showMatch.
        MatchesActivity.showMatch(activity, activity.currentIndex + 1);
    }

    @Override
    public void onRequestError(RequestException error, Object data, NotificationType type) {

        try {
            AppLog.log("POLLLOG", data.toString());
        } catch (Exception ignored) {

        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(activity.isFinishingOrDestroyed()) {
                    return;
                }
                activity.loaderView.setVisibility(View.GONE);
                activity.matchView.setVisibility(View.VISIBLE);
                Toast.makeText(activity, "Verifique sua conexão com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
