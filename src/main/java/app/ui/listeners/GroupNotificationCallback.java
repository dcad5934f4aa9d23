/*
 * Response handler for group requests made from the group profile screen. On error it lets the
 * activity show the error and ends the connection state. On a member-property change it refetches
 * the group profile through GroupProfileRefreshCallback and starts a 60-second connection step. On
 * group removal it records a local chat message, posts and dispatches it, and closes the screen.
 * cancelConnection runs at the end of every success path.
 */
package app.ui.listeners;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.ConnectionTask;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.school.box.R;

public class GroupNotificationCallback extends JsonResponseCallback {
	
	public final MyGroupProfileActivity activity;
	
	public GroupNotificationCallback(MyGroupProfileActivity activity) {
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
		if (notificationType == Notification.NotificationType.NOTIFICATION_CHANGE_GROUP_MEMBER_PROPERTY) {
			String contact = activity.controller.getNickname();
			// The refetched profile arrives in GroupProfileRefreshCallback, which reloads the
			// group info on success.
			activity.controller.servicesController.getGroupProfile(activity.groupId, true, new GroupProfileRefreshCallback(activity));
			activity.startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
		} else if (notificationType == Notification.NotificationType.NOTIFICATION_REMOVE_GROUP) {
			// The notice joins three localised strings with single spaces, formatted in the
			// device's default locale.
			String text = String.format(Locale.getDefault(), "%s %s %s", activity.getString(R.string.you), activity.getString(R.string.removed), activity.getString(R.string.the_group));
			final ChatMessage message = new ChatMessage();
			message.timestamp = AppContext.instance.getServerTime();
			message.direction = 1;
			message.message = text;
			message.mediaType = 9;
			message.isGroup = true;
			message.targetUser = activity.groupInfo.name;
			message.sender = activity.controller.getNickname();
			message.timestamp = AppContext.instance.getServerTime();
			// The message is saved first, then turned into a notification twice: once posted
			// through the controller and once dispatched to the channel named after the group.
			message.saveToDatabase();
			activity.controller.postNotification(message.toNotification());
			activity.controller.dispatchChannelMessage(activity.groupInfo.name, message.toNotification());
			activity.finish();
		}
		activity.cancelConnection();
	}

}
