/*
 * Response handler for a group update. On success it logs the response and reloads the group info.
 * On error it passes the exception and notification type to the controller's request error
 * handling, with null as the extra argument, and ends the activity's connection state.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupUpdateRefreshCallback extends JsonResponseCallback {
	
	public final MyGroupProfileActivity activity;
	
	public GroupUpdateRefreshCallback(MyGroupProfileActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onRequestError(RequestException error, Object data, Notification.NotificationType notificationType) {
		activity.controller.handleRequestError(error, notificationType, null);
		activity.cancelConnection();
	}

	@Override
	public void onResponseSuccess(Object data, Notification.NotificationType notificationType) throws JSONException {
		Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + data.toString());
		MyGroupProfileActivity.reloadGroupInfo(activity);
	}

}
