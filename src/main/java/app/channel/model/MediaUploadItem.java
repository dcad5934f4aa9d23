/*
 * Represents a recorded or uploaded media file in the playlist, with its upload progress and kind
 * held as enum values. prepare sends a chosen menu position to the playlist activity for renaming
 * or removal. setState and setKind rebuild the enums from stored integer ordinals.
 */
package app.channel.model;

import android.content.Context;
import android.widget.TextView;

import app.media.MediaSource;
import app.ui.listeners.PlaylistRemoveCallback;

import tv.ip.my.activities.MyPlaylistActivity;

public class MediaUploadItem extends MediaSource
{
    public enum MediaKind {UNKNOW, RECORDERED_AUDIO, RECORDERED_VIDEO, UPLOADED_AUDIO, UPLOADED_VIDEO}
    public enum UploadState {UNKNOWN,
                             FILE_COPIED,
                             TRANSCODING,
                             TRANSCODE_COMPLETE,
                             UPLOADING,
                             UPLOAD_COMPLETED,
                             UPLOAD_FAILED,
                             CLS_SAVED
                            }

    public String fileName;
    public String  remoteId;
    public UploadState state;
    public long createdAt;
    public MediaKind   kind;
    public android.widget.TextView statusView;
    public boolean selected;
    public String path;
    public String name;
    public int duration;
    public int order;

    public String getTypeLabel(){
        // Both audio kinds give the Portuguese label for audio, both video kinds the one for
        // video, and UNKNOW an empty string.
        switch (kind){

            case RECORDERED_AUDIO:
            case UPLOADED_AUDIO:
                return "Áudio";
            case RECORDERED_VIDEO:
            case UPLOADED_VIDEO:
                return "Vídeo";
        }
        return "";
    }


    @Override public String[]   getSources() { return  new String[] {"Renomear", "Remover"};}
    @Override public void prepare(Context context, int position) {
        if (context == null)
            return;
        // Position 1 opens the rename dialog and position 2 asks the API client to delete the file
        // by its title; any other position does nothing. A context that is not a
        // MyPlaylistActivity fails the cast, which is caught and printed.
        switch (position) {

            case 1: { //Rename
                try {
                    MyPlaylistActivity activity = (MyPlaylistActivity) context;
                    activity.showRenameDialog(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: { //Remove
                try {
                    MyPlaylistActivity activity = (MyPlaylistActivity) context;
                    activity.apiClient.removeFile(title,new PlaylistRemoveCallback(activity,this));
                } catch (Exception e) { e.printStackTrace(); }
                break;
            }
        }
    }
    @Override
    public boolean isLocal() { return true; }

    /**
     * Maps a stored ordinal back to its UploadState: 4 gives UPLOADING, while 8 or -1 match no
     * constant and fall back to UNKNOWN. Reordering the enum constants would change what stored
     * numbers mean.
     */
    public void setState(int i) {
        UploadState state = UploadState.UNKNOWN;
        for (UploadState value : UploadState.values()) {
            if (i == value.ordinal()) {
                state = value;
                break;
            }
        }
        this.state = state;
    }

    /**
     * Same ordinal lookup for MediaKind, falling back to UNKNOW.
     */
    public void setKind(int i) {
        MediaKind kind = MediaKind.UNKNOW;
        for (MediaKind value : MediaKind.values()) {
            if (i == value.ordinal()) {
                kind = value;
                break;
            }
        }
        this.kind = kind;
    }
}
