/*
 * Handles a user info reply for the matches activity. When the body is a JSON object, it builds a
 * user, stores the display name as the pending match and posts the added-matches dialog task to
 * the UI thread.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MatchesActivity;
import app.channel.model.BaseChat;
import app.channel.model.User;
import app.chat.JsonResponseCallback;
import app.media.Notification;

public class UserInfoResponseHandler extends JsonResponseCallback {

    public final MatchesActivity activity;

    public UserInfoResponseHandler(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {

        Log.d("POLLLOG", "loadUserInfo: onSuccess" + activity.currentMatchId);
        JSONObject json = (JSONObject) response;

        // The exact class check means a body that is an array, a string or JSONObject.NULL is
        // skipped, and no dialog is shown.
        if (json.get("body").getClass() == JSONObject.class) {
            BaseChat user = User.fromJson(json.getJSONObject("body"));
            activity.pendingMatch = user.getDisplayName();
            Log.d("POLLLOG", "loadUserInfo: Name from Services: " + activity.pendingMatch);
            activity.runOnUiThread(new PollAddedMatchesDialogTask(activity));
        }

    }

}
