/*
 * Handles the reply to the registration profile request. On error, the exception's payload is
 * parsed as a JSON array and passed to the activity's server-error handling. On success, the
 * need-complete-profile setting is deleted and login is started. Both paths cancel the pending
 * task on the UI thread.
 */
package app.ui.listeners;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationProfileCallback extends JsonResponseCallback {
    
    public final MyRegistrationActivity activity;
    
    public RegistrationProfileCallback(MyRegistrationActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onRequestError(RequestException ex, Object json, NotificationType type) {
        // The payload is cast to String. If it is not a JSON array, the error is only printed, but
        // the pending task is still cancelled below.
        if (ex != null && ex.payload != null) {
            try {
                JSONArray array = new JSONArray((String)ex.payload);
                activity.handleServerErrors(array);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelPendingTask();
            }
        });
    }
    
    @Override
    public void onResponseSuccess(Object json, NotificationType type) throws JSONException {
        // The setting is deleted before the UI step, so the profile is no longer flagged as
        // incomplete by the time login starts.
        ChatDatabase.instance.deleteSetting(
                "need_complete_profile_key"
        );
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelPendingTask();
                activity.onLoginRequired();
            }
        });
    }
}
