/*
 * Entry of the YouTube playlist editor whose title holds the link as a one-character scheme prefix
 * followed by a video or playlist id, the prefixes being those of YouTubePlayer.encodeUrl.
 * getVideoId and getUrl rebuild parts of the link from that form. prepare applies the chosen menu
 * action to the YoutubePlaylistFragment registered as the app player's playlist observer, and
 * getSources gives the labels of that menu.
 */
package app.youtube.player;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.chat.AppContext;
import chat.fragment.YoutubePlaylistFragment;
import app.media.MediaSource;

public class PlaylistItem extends MediaSource {
    public boolean isPlaylist;
    public long timestamp;
    public int startSeconds;
    public int duration;

    public PlaylistItem(String url, String title, boolean isPlaylist) {
        this.isPlaylist = false;
        timestamp = 0L;

        this.url = url;
        this.title = title;
        localPath = "";
        this.isPlaylist = isPlaylist;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    /**
     * Example: title "$PLx" with isPlaylist gives "$playlist?list=PLx"; a video title is returned
     * unchanged, prefix included.
     */
    public String getUrl() {
        if (isPlaylist) {
            return title.substring(0, 1).concat("playlist?list=").concat(getVideoId());
        }
        return title;
    }

    public String getVideoId() {
        String str = title;
        return (str == null || str.isEmpty()) ? "" : title.substring(1);
    }

    /**
     * Option 1 opens the edit panel filled from this entry and option 2 removes the entry from
     * both the playlist data and the adapter's items; any other option, or no registered observer,
     * does nothing.
     */
    @Override
    public void prepare(Context context, int option) {
        PlayerObserver observer;
        if (option != 1) {
            if (option == 2 && (observer = AppContext.instance.youtubePlayer.playlist) != null) {
                YoutubePlaylistFragment youtube = (YoutubePlaylistFragment) observer;
                youtube.playlistData.mediaList.remove(this);
                youtube.savePanel.setVisibility(View.VISIBLE);
                youtube.playlistItems.remove(this);
                youtube.playlistAdapter.notifyDataSetChanged();
            }
        } else {
            observer = AppContext.instance.youtubePlayer.playlist;
            if (observer != null) {
                YoutubePlaylistFragment youtube = (YoutubePlaylistFragment) observer;
                youtube.editPanel.setVisibility(View.VISIBLE);
                youtube.editedEntry = this;
                EditText editText = youtube.urlInput;
                String str = title;
                editText.setText((str == null || str.isEmpty()) ? "" : YouTubePlayer.prefixToUrl(title.substring(0, 1)).concat(getUrl().substring(1)));
                youtube.nameInput.setText(youtube.editedEntry.url);
                youtube.saveButton.setEnabled(false);
                youtube.saveButton.setAlpha(0.5f);
            }
        }
    }

    @Override
    public String[] getSources() {
        return new String[]{"Editar", "Remover"};
    }
}
