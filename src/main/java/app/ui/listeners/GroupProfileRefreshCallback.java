/*
 * Response handler for a group profile fetch. On success it logs the response and reloads the
 * group info shown by MyGroupProfileActivity. On error it hands the payload to the activity's
 * error handling. Both paths end the activity's connection state.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupProfileRefreshCallback extends JsonResponseCallback {
	
	public final MyGroupProfileActivity activity;
	
	public GroupProfileRefreshCallback(MyGroupProfileActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onRequestError(RequestException error, Object data, Notification.NotificationType notificationType) {
		activity.handleErrorResponse(data);
		activity.cancelConnection();
	}

	@Override
	public void onResponseSuccess(Object data, Notification.NotificationType notificationType) throws JSONException {
		Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + data.toString());
		MyGroupProfileActivity.reloadGroupInfo(activity);
		activity.cancelConnection();
	}

}
