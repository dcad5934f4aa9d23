/*
 * Callback for the registration request. On error, a payload on the exception is parsed as a JSON
 * array of server errors for the activity to show. On success, the stored need-complete-profile
 * flag is deleted and the activity is told that login is required. Both outcomes cancel the
 * activity's pending task on the UI thread.
 */
package app.ui.listeners;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.database.ChatDatabase;
import app.media.Notification;
import tv.ip.my.activities.MyRegistrationActivity;

public class RegistrationCallback extends JsonResponseCallback {

    private final MyRegistrationActivity activity;

    public RegistrationCallback(MyRegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(RequestException ex, Object sentBody, Notification.NotificationType requestType) {

        try {
            // The payload is cast to String and must hold a JSON array. A payload that fails to
            // parse is only printed, and the pending task is still cancelled below.
            if (ex != null && ex.payload != null) {
                activity.handleServerErrors(
                        new JSONArray((String) ex.payload)
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelPendingTask();
            }
        });
    }

    @Override
    public void onResponseSuccess(Object rs, Notification.NotificationType requestType) throws JSONException {

        // The setting is deleted before the UI work runs, so it is gone by the time
        // onLoginRequired starts.
        ChatDatabase.instance.deleteSetting("need_complete_profile_key");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pending task is cancelled before onLoginRequired, in both the error and the
                // success case.
                activity.cancelPendingTask();
                activity.onLoginRequired();
            }
        });
    }
}
