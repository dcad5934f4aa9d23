/*
 * Sends a group's followers setting from the group profile switch to the server as a PUT request.
 * The switch's checked state is first copied into the activity's pendingFlag, and that flag is
 * what goes into the request. The switch is disabled while the request runs, and a
 * GroupEnableCallback built from the activity and the switch handles the result. Without stored
 * device credentials, no request is made and the services callback's onCancelled runs instead.
 */
package app.ui.listeners;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ApiClient;
import app.chat.ServicesController;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupFollowersSwitchListener implements View.OnClickListener {

    public final MyGroupProfileActivity.MemberListAdapter holder;
    public final MyGroupProfileActivity.ViewHolder viewHolder;


    public GroupFollowersSwitchListener(
            MyGroupProfileActivity.MemberListAdapter holder,
            MyGroupProfileActivity.ViewHolder viewHolder
    ) {
        this.holder = holder;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        // The value is saved on the activity before the request starts, so the callback and the
        // activity can read the intended state later.
        holder.activity.pendingFlag = viewHolder.followersSwitch2.isChecked();
        MyGroupProfileActivity activity = holder.activity;
        SwitchCompat sc = this.viewHolder.followersSwitch2;
        GroupEnableCallback callback = new GroupEnableCallback(activity, sc);

        // Disabling the switch blocks repeated taps from sending overlapping requests.
        sc.setEnabled(false);

        ServicesController services = activity.controller.servicesController;
        String groupId = activity.groupId;
        boolean enabled = activity.pendingFlag;

        if (services.deviceId != null && services.password != null) {
            // With no group id there is nothing to address, and the method returns without
            // sending.
            if (groupId == null) return;
            // For example, deviceId "d1" and groupId "g7" give "/device/d1/group/g7" with the body
            // {"followers":true}.
            String requestUrl = String.format("/device/%s/group/%s", services.deviceId, groupId);
            JSONObject body = new JSONObject();
            try {
                body.put("followers", enabled);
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
