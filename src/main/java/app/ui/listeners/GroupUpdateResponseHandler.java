/*
 * Handles replies to group update requests. A success is logged and reloads group info only for
 * the member-property change type; other types do nothing more. An error goes to the activity's
 * error handling and cancels its connection.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;

import tv.ip.my.activities.MyGroupProfileActivity;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

public class GroupUpdateResponseHandler extends JsonResponseCallback {

    public final MyGroupProfileActivity activity;

    public GroupUpdateResponseHandler(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {

        Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + response.toString());
        if (type == Notification.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
            MyGroupProfileActivity.reloadGroupInfo(activity);
        }

    }

    @Override
    public void onRequestError(RequestException e, Object response, Notification.NotificationType type) {

        int mDefaultMenuId = MyGroupProfileActivity.DEFAULT_RESULT;
        // The connection is cancelled only on this error path; success leaves it to the reload.
        activity.handleErrorResponse(response);
        activity.cancelConnection();

    }

}
