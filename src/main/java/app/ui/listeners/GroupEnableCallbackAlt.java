/*
 * Behaves exactly like GroupEnableCallback. An error is handed to the activity controller and a
 * success is logged and then reloads the group info. Both paths post a task to the UI thread that
 * enables the switch again. The only difference is that the notification type is written with its
 * qualified name.
 */
package app.ui.listeners;

import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupEnableCallbackAlt extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;
    public final SwitchCompat switchView;
    
    public GroupEnableCallbackAlt(MyGroupProfileActivity activity, SwitchCompat switchView) {
        this.activity = activity;
        this.switchView = switchView;
    }
    
    @Override
    public void onRequestError(
            RequestException ex,
            Object json,
            Notification.NotificationType type
    ) {
        // Handle the request error
        activity.controller.handleRequestError(ex, type, null);
        
        // Done on failure as well as success, so the user can try again; views may only be changed
        // on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchView.setEnabled(true);
            }
        });
    }
    
    @Override
    public void onResponseSuccess(
            Object json,
            Notification.NotificationType type
    ) throws JSONException {
        Log.d(
                "MyGroupProfileActivity",
                new StringBuilder("updateGroup: onSuccess: ")
                        .append(json.toString())
                        .toString()
        );
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchView.setEnabled(true);
            }
        });
        
        // Called on the callback thread after the UI task is posted, so the reload and the
        // re-enable are not ordered.
        MyGroupProfileActivity.reloadGroupInfo(activity);
    }
}
