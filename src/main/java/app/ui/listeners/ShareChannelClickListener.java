/*
 * Sends a "share" message for the current channel to all its followers, using the topic typed in a
 * dialog. It collects the channel id, the password when the channel has a key, and the server
 * time. It then posts a JSON body through sendRequestWithoutSequence. A failed request shows a
 * toast saying only the channel admin can do this. Without stored device credentials, no request
 * is made and the services callback's onCancelled runs instead.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.media.Notification;

import tv.ip.school.box.R;

public class ShareChannelClickListener implements DialogInterface.OnClickListener {

    public final BaseActivity activity;
    public final EditText topicField;

    public ShareChannelClickListener(BaseActivity activity, EditText topicField) {
        this.activity = activity;
        this.topicField = topicField;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String topic = this.topicField.getText().toString();
        AppContext controller = this.activity.controller;
        ServicesController services = controller.servicesController;
        String channel_id = controller.channelId;
        // The password is sent only when the channel state has a key enabled; otherwise it stays
        // null and is left out of the body.
        String password = controller.channelState.keyEnabled ? controller.getPassword() : null;
        // Server time is used for the sent field rather than device time.
        long sent = AppContext.instance.getServerTime();
        JsonResponseCallback jcallback = new JsonResponseCallback() {
            // A successful response needs no action, so this handler is empty.
            @Override
            public void onResponseSuccess(Object successObj, Notification.NotificationType type) throws JSONException {
            }

            @Override
            public void onRequestError(RequestException error, Object successObj, Notification.NotificationType type) {
                // The error callback may not run on the main thread, so the toast is posted to the
                // UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any exception from showing the toast, for example after the activity has
                        // closed, is caught and ignored.
                        try {
                            Toast.makeText(activity, R.string.only_channel_admin_error_message, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {

                        }
                    }
                });
            }
        };
        if (services.deviceId != null && services.password != null) {
            // With no channel id there is nothing to share, and the method returns without
            // sending.
            if (channel_id == null) {
                return;
            }
            // For example, deviceId "d1" and channel "c5" give "/device/d1/channel/c5/message".
            String requestUrl = String.format("/device/%s/channel/%s/message", services.deviceId, channel_id);
            JSONObject body = new JSONObject();
            try {
                body.put("type", "share");
                body.put("sent", sent);
                body.put("channel", channel_id);
                body.put("topic", topic);
                if (password != null) body.put("password", password);
                body.put("followers", true);
            } catch (JSONException e) {
                e.printStackTrace();
                // If building the JSON fails, the method returns, so a partly built body is never
                // sent.
                return;
            }


            // Unlike the group listeners, this uses the sending method without a sequence number
            // and tags the request as an invite-all-followers notification.
            services.sendRequestWithoutSequence(requestUrl, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), body.toString()), Notification.NotificationType.NOTIFICATION_INVITE_ALL_FOLLOWERS, jcallback);
        } else {
            services.callback.onCancelled();
        }
    }


}
