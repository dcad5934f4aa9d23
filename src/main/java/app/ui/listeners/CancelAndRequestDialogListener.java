/*
 * Cancels the dialog and then sends a media upload request for the nick given at construction.
 * When the request succeeds, the activity refreshes itself.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;
import app.channel.model.MediaUploadItem;

public class CancelAndRequestDialogListener implements DialogInterface.OnClickListener {

    private final BaseActivity activity;
    private final String nick;

    public CancelAndRequestDialogListener(BaseActivity activity, String nick) {
        this.activity = activity;
        this.nick = nick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();

        // The request completes asynchronously after the dialog is already gone, so the refresh
        // happens later, from the listener below, not within this click.
        activity.apiClient.requestMediaUpload(nick, new ResponseListener() {

            @Override
            public void onSuccess(Object result) {
                MediaUploadItem item = (MediaUploadItem) result;
                // The result is cast to MediaUploadItem, so a success result of any other type
                // would throw ClassCastException here before the refresh.
                activity.refresh();
            }

            @Override
            public void onError(CommandResponse response) {
            }
        });
    }
}
