/*
 * Dialog button handler that starts a connection with a 60-second timeout and posts an empty JSON
 * object to the device's group revoke endpoint. A successful reply triggers a group info reload.
 * When the device id or password is missing, the services controller's callback is cancelled
 * instead.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MyGroupProfileActivity;
import app.chat.ApiClient;
import app.chat.JsonResponseCallback;
import app.chat.ServicesController;
import app.media.ConnectionTask;
import app.media.Notification;

public class GroupRevokeListener implements DialogInterface.OnClickListener {

    public final MyGroupProfileActivity activity;

    public GroupRevokeListener(MyGroupProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.startConnection(ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
        final ServicesController controller = activity.controller.servicesController;
        String deviceId = controller.deviceId;
        JsonResponseCallback responseCallback = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {
                MyGroupProfileActivity.reloadGroupInfo(activity);
            }
        };
        String groupId = activity.groupId;
        // Both credentials must be non-null. If they are set but groupId is null, no request is
        // sent and no callback runs.
        if (deviceId != null && controller.password != null) {
            if (groupId != null) {
                // For example, device "d1" and group "g7" give "/device/d1/group/g7/revoke".
                String url = String.format("/device/%s/group/%s/revoke", deviceId, groupId);
                JSONObject jsonObject = new JSONObject();
                controller.sendRequestWithoutSequence(
                        url, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), jsonObject.toString()), Notification.NotificationType.NOTIFICATION_REVOKE_GROUP_TOKEN, responseCallback);
            }
        } else {
            controller.callback.onCancelled();
        }

    }

}
