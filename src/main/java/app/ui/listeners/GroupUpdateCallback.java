/*
 * Handles the reply to a group update that has no view to restore. Errors go to the activity
 * controller's handler; a success is logged and reloads the group info.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupUpdateCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;
    
    public GroupUpdateCallback(MyGroupProfileActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onRequestError(
            RequestException ex,
            Object json,
            NotificationType type
    ) {
        // Handle the request error
        activity.controller.handleRequestError(ex, type, null);
    }
    
    @Override
    public void onResponseSuccess(Object json, NotificationType type) throws JSONException {
        // Logs the whole reply at debug level, using toString on whatever object arrived.
        Log.d(
                "MyGroupProfileActivity",
                new StringBuilder("updateGroup: onSuccess: ")
                        .append(json.toString())
                        .toString()
        );
        MyGroupProfileActivity.reloadGroupInfo(activity);
    }
}
