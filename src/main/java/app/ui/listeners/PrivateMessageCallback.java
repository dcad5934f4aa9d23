/*
 * Callback for the private message screen's user lookup. Errors go to the controller's request
 * error handler, along with the activity's target user. On success, a JSON object body is parsed
 * into a chat whose display name and avatar then fill the screen's title and avatar views.
 */
package app.ui.listeners;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.channel.model.BaseChat;
import app.channel.model.User;
import app.media.Notification;
import tv.ip.my.activities.MyPrivateMessageActivity;

public class PrivateMessageCallback extends JsonResponseCallback {

    private final MyPrivateMessageActivity activity;

    public PrivateMessageCallback(MyPrivateMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(RequestException ex, Object sentBody, Notification.NotificationType requestType) {
        activity.controller.handleRequestError(ex, requestType, activity.targetUser);
    }

    @Override
    public void onResponseSuccess(Object rs, Notification.NotificationType requestType) throws JSONException {

        JSONObject res = (JSONObject) rs;

        // This is an exact class match, so a body that is an array, a string or JSON null changes
        // nothing. A missing body key makes get throw JSONException, which leaves this method.
        if (res.get("body").getClass() == JSONObject.class) {
            BaseChat chat = User.fromJson(res.getJSONObject("body"));
            // The display name is stored on the activity off the UI thread, and the posted
            // runnable reads it back from there.
            activity.displayName = chat.getDisplayName();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.titleView.setText(activity.displayName);

                    // The avatar URL is built from targetUser, not from the parsed chat, so it
                    // keys on the nick the screen was opened for.
                    activity.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getUserThumbUrl(activity.targetUser)));
                }
            });
        }
    }
}
