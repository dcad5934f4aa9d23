/*
 * Handles the reply to a playlist resume command by re-enabling the playlist screen's controls,
 * whatever the outcome.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;
import tv.ip.my.activities.MyPlaylistActivity;

/**
 * Re-enables the playlist controls on both success and error, so they never stay locked after a
 * resume.
 */
public class PlaylistResumeCallback implements ResponseListener {

    public final MyPlaylistActivity activity;

    public PlaylistResumeCallback(MyPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        // The success payload is read as Void, so the reply carries no data that this callback
        // uses.
        Void response = (Void) o;
        activity.enableControls();
    }

    @Override
    public void onError(CommandResponse response) {
        activity.enableControls();
    }
}
