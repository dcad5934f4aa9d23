/*
 * Sends the current user's mute setting for a group to the server as a PUT request. The state
 * comes straight from the mute switch. The switch is disabled while the request runs, and a
 * GroupEnableCallbackAlt built from the activity and the switch handles the result. Without stored
 * device credentials, no request is made and the services callback's onCancelled runs instead.
 */
package app.ui.listeners;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.ServicesController;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class MuteGroupClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.MemberListAdapter holder;
    public final MyGroupProfileActivity.ViewHolder viewHolder;


    public MuteGroupClickListener(
            MyGroupProfileActivity.MemberListAdapter holder,
            MyGroupProfileActivity.ViewHolder viewHolder
    ) {
        this.holder = holder;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        final AppContext controller = this.holder.activity.controller;
        final MyGroupProfileActivity activity = this.holder.activity;
        final SwitchCompat sc = this.viewHolder.muteSwitch;

        GroupEnableCallbackAlt callback = new GroupEnableCallbackAlt(activity, sc);

        sc.setEnabled(false);

        ServicesController services = controller.servicesController;
        String groupId = activity.groupId;
        // The member id is the user's own nickname, so this only changes the mute setting for the
        // current user, not for other members.
        String memberId = controller.getNickname();
        // The checked state is read after the switch is disabled, so it already reflects the tap.
        boolean enabled = sc.isChecked();

        if (services.deviceId != null && services.password != null) {
            // A missing group id or nickname stops the method before a request is built.
            if (groupId == null || memberId == null) return;
            // The nickname is lowercased for the path: nickname "Ann", device "d1" and group "g7"
            // give "/device/d1/group/g7/member/ann".
            String requestUrl = String.format("/device/%s/group/%s/member/%s",
                    services.deviceId, groupId, memberId.toLowerCase());
            JSONObject body = new JSONObject();
            try {
                body.put("mute", enabled);
                services.putRequest(requestUrl,
                        okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()),
                        Notification.NotificationType.NOTIFICATION_UPDATE_GROUP, callback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            services.callback.onCancelled();
        }
    }
}
