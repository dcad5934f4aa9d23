/*
 * Handles the server reply to a group update made from a switch. An error goes to the activity
 * controller's handler; a success is logged and then reloads the group info. In both cases the
 * switch is enabled again on the UI thread.
 */
package app.ui.listeners;

import android.util.Log;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification.NotificationType;
import tv.ip.my.activities.MyGroupProfileActivity;

public class GroupEnableCallback extends JsonResponseCallback {
    public final MyGroupProfileActivity activity;
    public final SwitchCompat switchView;
    
    public GroupEnableCallback(MyGroupProfileActivity activity, SwitchCompat switchView) {
        this.activity = activity;
        this.switchView = switchView;
    }
    
    @Override
    public void onRequestError(
            RequestException ex,
            Object json,
            NotificationType type
    ) {
        // Handle the request error
        activity.controller.handleRequestError(ex, type, null);
        
        // The switch is enabled again on the error path too, so a failed request does not leave it
        // disabled; the change is posted to the UI thread because this callback may run on another
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchView.setEnabled(true);
            }
        });
    }
    
    @Override
    public void onResponseSuccess(Object json, NotificationType type) throws JSONException {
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
        
        // The reload starts right after the re-enable is posted, so it may begin before the switch
        // is actually enabled.
        MyGroupProfileActivity.reloadGroupInfo(activity);
    }
}
