/*
 * Handles the group info reply for the group profile activity. On success it applies the response
 * to the activity, then reloads the member list and updates the views on the UI thread. On error
 * it hands the response to the activity's error handling. Both paths cancel the connection.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;

import tv.ip.my.activities.MyGroupProfileActivity;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

public class GroupInfoResponseHandler extends JsonResponseCallback {

    public final MyGroupProfileActivity activity;

    public GroupInfoResponseHandler(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(final Object response, Notification.NotificationType type) throws JSONException {

        Log.d("MyGroupProfileActivity", "loadGroupInfo: " + response.toString());

        // Applied on the callback thread before posting, so the posted runnable sees the updated
        // group data.
        MyGroupProfileActivity.applyGroupInfo(activity, response);
        activity.runOnUiThread(new Runnable() {

            public void run() {
                int mDefaultMenuId = MyGroupProfileActivity.DEFAULT_RESULT;
                activity.loadMembersList();
                activity.updateViewData();
            }
        });
        activity.cancelConnection();

    }

    @Override
    public void onRequestError(RequestException e, Object response, Notification.NotificationType type) {

        int mDefaultMenuId = MyGroupProfileActivity.DEFAULT_RESULT;
        activity.handleErrorResponse(response);
        activity.cancelConnection();

    }

}
