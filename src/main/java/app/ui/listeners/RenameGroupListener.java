/*
 * Dialog button handler that stores the typed text on the item, then sends a rename request with
 * the item's title and that text. The response is ignored on both success and error.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import tv.ip.my.activities.MyMediaLibraryListActivity;
import app.channel.model.MediaUploadItem;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class RenameGroupListener implements DialogInterface.OnClickListener {

    public final MyMediaLibraryListActivity activity;
    public final MediaUploadItem request;
    public final EditText nameInput;

    public RenameGroupListener(MyMediaLibraryListActivity activity, MediaUploadItem request, EditText nameInput) {
        this.activity = activity;
        this.request = request;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        // The item is updated before the call, so it keeps the new text even when the rename
        // fails.
        request.url = nameInput.getText().toString();
        activity.apiClient.renameFile(request.title, request.url, null, new ResponseListener<Void>() {

            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onError(CommandResponse message) {
            }
        });

    }

}
