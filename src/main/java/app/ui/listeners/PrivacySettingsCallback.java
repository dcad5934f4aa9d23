/*
 * Callback for privacy settings requests on MyPrivacySettingsActivity. On error it cancels the
 * activity's pending connection task, reloads the settings and shows an error alert. On success it
 * reloads only for the set-privacy-settings request type. View work goes through runOnUiThread, so
 * it runs on the UI thread whichever thread delivers the callback.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONException;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;
import tv.ip.my.activities.MyPrivacySettingsActivity;

public class PrivacySettingsCallback extends JsonResponseCallback {

    private final MyPrivacySettingsActivity activity;

    public PrivacySettingsCallback(MyPrivacySettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(RequestException ex, Object sentBody, Notification.NotificationType requestType) {

        // The connection task is cancelled right away, before the UI work is posted.
        if (activity.connectionTask != null) {
            activity.connectionTask.cancel();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloading first puts the screen back to the stored settings, undoing the changes
                // that could not be applied.
                activity.loadPrivacySettings();

                // A finishing activity is skipped, because a dialog shown for it could not attach
                // to a window.
                if (!activity.isFinishing()) {
                    // The dialog is kept on the activity so the activity can reach it later. Its
                    // only button just dismisses it.
                    activity.alertDialog = new AlertDialog.Builder(activity)
                            .setMessage("Não foi possível aplicar as alterações. Tente novamente mais tarde.")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    public void onResponseSuccess(Object rs, Notification.NotificationType requestType) throws JSONException {

        // Responses of any other notification type are ignored here.
        if (requestType == Notification.NotificationType.NOTIFICATION_SET_PRIVACY_SETTINGS) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadPrivacySettings();
                }
            });
        }
    }
}
