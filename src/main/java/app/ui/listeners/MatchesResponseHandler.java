/*
 * Handles the poll matches reply for the matches activity. On error it logs the response and, if
 * the activity is still alive, shows the retry view and a connection toast. On success it reads
 * matches, dislikes and likes from body.data into the activity's collections and limits how many
 * matches to show. It then calls showMatch; a non-positive matches_max instead clears the
 * channel's poll and finishes the activity.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MatchesActivity;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.Notification;

public class MatchesResponseHandler extends JsonResponseCallback {

    public final MatchesActivity activity;

    public MatchesResponseHandler(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(RequestException e, Object response, Notification.NotificationType type) {

        // Logging is best-effort; a null response throws here and is ignored.
        try {
            int debug = MatchesActivity.DEBUG;
            AppLog.log("POLLLOG", response.toString());
        } catch (Exception ignored) {
        }

        activity.runOnUiThread(new Runnable() {

            public void run() {
                // The reply can arrive after the activity has closed, and then its views are left
                // untouched.
                if (activity.isFinishingOrDestroyed()) {
                    return;
                }
                activity.tryAgainView.setVisibility(View.VISIBLE);
                activity.loaderView.setVisibility(View.GONE);
                Toast.makeText(activity, "Verifique sua conexão com a internet e tente novamente", Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {

        try {
            int debug = MatchesActivity.DEBUG;
            AppLog.log("POLLLOG", response.toString());
        } catch (Exception ignored) {
        }

        // body and data are required, and a missing one throws JSONException out of this method.
        // The three arrays are optional.
        JSONObject data = ((JSONObject) response).getJSONObject("body").getJSONObject("data");
        JSONArray matchArray = data.optJSONArray("matches");
        JSONArray dislikeArray = data.optJSONArray("dislikes");
        JSONArray likeArray = data.optJSONArray("likes");
        activity.lastIndex = data.optInt("matches_max", 0);

        // A missing matches_max or a value of 0 means nothing to show. For example,
        // {"matches_max":0} resets the channel poll to 0 and "", then closes the screen.
        if (activity.lastIndex <= 0) {
            ChatDatabase.instance.setChannelPoll(activity.controller.channelId, 0, "");
            activity.finish();
            return;
        }

        if (matchArray != null) {
            for (int i = 0; i < matchArray.length(); i++) {
                JSONObject match = matchArray.getJSONObject(i);
                // getString throws when an entry has no nick, which stops the rest of the parsing.
                String matchUser = match.getString("nick");
                AppContext.registerMatch(matchUser);
                activity.matchIds.add(matchUser);
                if (match.has("age")) {
                    activity.matchAges.put(matchUser, match.getInt("age"));
                }
                if (match.has("location")) {
                    activity.matchLocations.put(matchUser, match.getJSONArray("location").toString());
                }
            }
        }

        if (dislikeArray != null) {
            for (int i = 0; i < dislikeArray.length(); i++) {
                activity.matchNames.add(dislikeArray.getString(i));
            }
        }

        if (likeArray != null) {
            for (int i = 0; i < likeArray.length(); i++) {
                activity.matchPhotos.add(likeArray.getString(i));
            }
        }

        activity.pendingIndex = activity.matchIds.size();
        // For example, matches_max 5 with 3 match entries gives lastIndex 3, and matches_max 2
        // with 3 entries gives 2.
        activity.lastIndex = Math.min(activity.lastIndex, activity.pendingIndex);

        MatchesActivity.showMatch(activity, activity.matchNames.size() + activity.matchPhotos.size());
    }
}
