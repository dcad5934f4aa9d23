/*
 * Handles the reply to a user-info request made for a call invite shown in
 * NotificationListFragment. On success with a JSON object body it parses a User, copies the
 * display name and avatar id into userInfo and the display name into session.user, then asks the
 * fragment to refresh its adapter on the UI thread. Errors go to AppContext.handleRequestError,
 * tagged with the invite's source.
 */
package chat.fragment;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.channel.model.CallInvite;
import app.channel.model.User;
import app.media.Notification.NotificationType;

public class UserInfoCallback extends JsonResponseCallback {
    public final NotificationListFragment fragment;
    public final User userInfo;
    public final CallInvite session;

    public UserInfoCallback(NotificationListFragment fragment, User userInfo, CallInvite session) {
        this.fragment = fragment;
        this.userInfo = userInfo;
        this.session = session;
    }

    @Override
    public void onRequestError(RequestException exc, Object response, NotificationType type) {
        Log.d("NotificationListFrag", "updateUserInfo NOT hasName or NOT has avatar response onHttpError");
        // session must be non-null here, since its source is read without a check.
        AppContext.instance.handleRequestError(exc, type, session.source);
    }

    @Override
    public void onResponseSuccess(Object response, NotificationType type) throws JSONException {
        Log.d("NotificationListFrag", "updateUserInfo NOT hasName or NOT has avatar response onSuccess");
        JSONObject json = (JSONObject) response;
        // The exact class comparison skips a body that is an array, a string or JSONObject.NULL.
        // If "body" is absent, json.get throws a JSONException out of this method.
        if (json.get("body").getClass() == JSONObject.class) {
            User newUserInfo = User.fromJson(json.getJSONObject("body"));
            userInfo.name = newUserInfo.getDisplayName();
            userInfo.avatarId = newUserInfo.avatarId;
            session.user = newUserInfo.getDisplayName();

            // getActivity() can be null once the fragment is detached; the exception is caught so a late
            // response does nothing.
            try {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is refreshed on the UI thread because userInfo and session
                        // were changed on the thread that delivered the response.
                        fragment.notifyAdapterDataSetChanged();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
