/*
 * Callback for saving a recording. On success it cancels the connection and builds a dialog asking
 * whether to add the recording to the playlist; the add button's listener receives the title. On
 * error it only cancels the connection.
 */
package app.ui.listeners;

import android.app.AlertDialog;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class RecordingFinishedCallback implements ResponseListener {

    public final BaseActivity activity;
    public final String title;

    public RecordingFinishedCallback(BaseActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onSuccess(Object o) {
        Void ignored = (Void) o;
        activity.cancelConnection();
        activity.alertDialog = new AlertDialog.Builder(activity)
                .setTitle("Gravação finalizada")
                .setMessage("Deseja adicionar a gravação à sua playlist?")
                .setPositiveButton("Adicionar", new CancelAndRequestDialogListener(activity, title))
                .setNegativeButton("Cancelar", new DismissDialogListener(activity))
                .create();

        // The dialog is built and stored on the activity in any case, but shown only when the
        // activity is not finishing.
        if (!activity.isFinishing()) {
            activity.alertDialog.show();
        }

    }

    @Override
    public void onError(CommandResponse response) {
        activity.cancelConnection();
    }
}
