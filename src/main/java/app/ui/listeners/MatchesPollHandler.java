/*
 * Callback for a poll answer on the current match. On success it records the current match id in
 * matchPhotos and, when the id is non-empty, requests that user's basic profile, handled by
 * UserInfoResponseHandler. On error it restores the UI on the main thread and shows a
 * connection-error toast.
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

public class MatchesPollHandler extends JsonResponseCallback {

    public final MatchesActivity activity;

    public MatchesPollHandler(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(Object data, NotificationType type) throws JSONException {

        try {
            AppLog.log("POLLLOG", data.toString());
        } catch (Exception ignored) {

        }

        // The id is added before the emptiness check, so an empty id still counts toward
        // matchPhotos.size(), which MatchesUpdateTask compares against lastIndex.
        activity.matchPhotos.add(this.activity.currentMatchId);

        if (!this.activity.currentMatchId.isEmpty()) {
            AppLog.log("POLLLOG", "loadUserAvatar: " + this.activity.currentMatchId);
            activity.appContext.servicesController.getUserBasicProfile(this.activity.currentMatchId, new UserInfoResponseHandler(activity));
        }
    }


    @Override
    public void onRequestError(RequestException error, Object data, NotificationType type) {

        try {
            AppLog.log("POLLLOG", data.toString());
        } catch (Exception ignored) {

        }

        // View changes are posted to the UI thread and skipped when the activity is finishing or
        // destroyed.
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
