/*
 * Receives the result of a group update request made from the group profile screen. Errors go to
 * the activity's controller, which reports them under the request's notification type. A
 * successful response only writes a debug log line.
 */
package app.ui.listeners;

import android.util.Log;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;

/**
 * Group update callback that only reports failures; success is just logged and the screen is not
 * reloaded.
 */
public class GroupMembersUpdateCallback extends JsonResponseCallback {

	/**
	 * The screen whose controller handles failures; it is fixed at construction.
	 */
	public final MyGroupProfileActivity activity;
	
	public GroupMembersUpdateCallback(MyGroupProfileActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The third argument to handleRequestError is always null from this callback.
	 */
	@Override
	public void onRequestError(RequestException error, Object data, Notification.NotificationType notificationType) {
		// No progress dialog is dismissed here, unlike the refresh callbacks.
		activity.controller.handleRequestError(error, notificationType, null);
	}

	@Override
	public void onResponseSuccess(Object data, Notification.NotificationType notificationType) throws JSONException {
		// Only data's text form is used, and nothing on the screen is updated from it.
		Log.d("MyGroupProfileActivity", "updateGroup: onSuccess: " + data.toString());
	}

}
