/*
 * Response listener for a playlist sync. It gives control back to the user by re-enabling the
 * activity's controls on both success and error.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyPlaylistActivity;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class PlaylistSyncCallback implements ResponseListener<Void> {

    public final MyPlaylistActivity activity;

    public PlaylistSyncCallback(MyPlaylistActivity activity) {
        this.activity = activity;
    }

    public void onSuccess(Void response) {
        activity.enableControls();
    }

    public void onError(CommandResponse message) {
        activity.enableControls();
    }

}
