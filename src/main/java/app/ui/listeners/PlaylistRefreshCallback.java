/*
 * Response listener for a playlist refresh. It re-enables the activity's controls after the
 * request completes, whether it succeeded or failed.
 */
package app.ui.listeners;

import tv.ip.my.activities.MyPlaylistActivity;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;

public class PlaylistRefreshCallback implements ResponseListener<Void> {

    public final MyPlaylistActivity activity;

    public PlaylistRefreshCallback(MyPlaylistActivity activity) {
        this.activity = activity;
    }

    public void onSuccess(Void response) {
        activity.enableControls();
    }

    public void onError(CommandResponse message) {
        activity.enableControls();
    }

}
