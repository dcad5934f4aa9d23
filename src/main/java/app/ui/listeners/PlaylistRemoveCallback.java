/*
 * On a successful remove, deletes the entry from the activity's media list, pushes the list back
 * into the list view and refreshes the adapter. It then disables the controls once the list is
 * empty.
 */
package app.ui.listeners;

import app.media.MediaSource;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.ResponseListener;
import tv.ip.my.activities.MyPlaylistActivity;

public class PlaylistRemoveCallback implements ResponseListener {

    public final MyPlaylistActivity activity;
    public final MediaSource entry;

    public PlaylistRemoveCallback(MyPlaylistActivity activity, MediaSource entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public void onSuccess(Object o) {
        // Void has no instances, so this cast passes only for a null result; anything else throws
        // before the list is touched.
        Void response = (Void) o;
        activity.mediaList.remove(entry);
        activity.listView.setMediaList(activity.mediaList);
        activity.playlistAdapter.notifyDataSetChanged();
        try {
            if (activity.listView.getMediaList().isEmpty()) {
                activity.disableControls();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(CommandResponse response) {

    }
}
