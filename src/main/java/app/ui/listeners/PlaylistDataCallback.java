/*
 * Listener for a playlist options response. onSuccess casts the result to Options, so a non-null
 * result of any other type throws ClassCastException.
 */
package app.ui.listeners;

import cloud.dortavo.CommandResponse;
import cloud.dortavo.Options;
import cloud.dortavo.ResponseListener;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistDataCallback implements ResponseListener {

    public PlaylistDataCallback(MyPlaylistActivity activity) {

    }

    @Override
    public void onSuccess(Object o) {
        Options option = (Options) o;

    }

    @Override
    public void onError(CommandResponse response) {

    }
}
