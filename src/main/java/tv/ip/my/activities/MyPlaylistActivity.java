/*
 * Shows the shared cloud playlist for a channel and lets the user control playback, rename, remove
 * and reorder its entries. Every server request goes through the controller's ApiClient, either as
 * a prebuilt call with a playlist callback or as a hand-built Command whose handler calls back
 * into an anonymous ResponseListener. One ArrayList, mediaList, is shared by the adapter and the
 * DynamicListView; responses refill or renumber it in place and then notify the adapter. Button
 * state is set again on each resume and on each state change reported while the activity is
 * registered as a state listener.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.channel.model.MediaUploadItem;
import app.media.AppLog;
import app.media.MediaSource;
import app.media.Notification;
import app.media.NotificationAdapter;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.PlaylistDataCallback;
import app.ui.listeners.PlaylistFetchCallback;
import app.ui.listeners.PlaylistRefreshCallback;
import app.ui.listeners.PlaylistRemoveCallback;
import app.ui.listeners.PlaylistResumeCallback;
import app.ui.listeners.PlaylistSyncCallback;
import app.ui.listeners.PlaylistUpdateCallback;

import cloud.dortavo.ApiClient;
import cloud.dortavo.Command;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.CommandType;
import app.core.base.stream.ListFilesHandler;
import cloud.dortavo.ResponseListener;
import cloud.dortavo.ServiceType;
import app.core.base.stream.SetFileHandler;


import tv.ip.my.util.DynamicListView;
import tv.ip.school.box.R;

/**
 * Acts as the drag listener for its own list view and as a state listener for the ApiClient,
 * registered in onResume and removed in onPause.
 */
public class MyPlaylistActivity extends BaseActivity2 implements DynamicListView.DragListener, ApiClient.StateListener {

    /**
     * Playlist entries as last loaded; the adapter and the list view are given this same instance,
     * so it is cleared and refilled rather than replaced.
     */
    public ArrayList<MediaSource> mediaList;
    public NotificationAdapter playlistAdapter;
    public DynamicListView listView;
    public ApiClient apiClient;

    public ImageButton playButton, shufflePlayButton, stopButton, prevButton, nextButton;
    /**
     * Index where the current drag started, or -1 when no drag is in progress; onItemMoved needs
     * it to know which way the item moved.
     */
    public int dragPosition = -1;
    public static final int DEFAULT_POSITION = 0;
    public Toolbar toolbar;

    /**
     * Routes the listener's player requests to showPlayerFragment, passing true as the last
     * argument.
     */
    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onShowPlayer(boolean cmdSucceeded, boolean payloadSucceeded, boolean processing, String title) {
                MyPlaylistActivity.this.showPlayerFragment(cmdSucceeded, payloadSucceeded, processing, title, true);
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base onCreate runs.
        keepListener = true;
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, which comes first in this method.
        apiClient = controller.apiClient;
        setContentView(R.layout.activity_playlist);

        toolbar = findViewById(R.id.app_bar);

        if (toolbar != null) {
            toolbar.setTitle("Playlist");
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        listView = findViewById(R.id.listView);
        registerForContextMenu(listView);

        playButton = findViewById(R.id.btn_cls_playlist_play);
        shufflePlayButton = findViewById(R.id.btn_cls_playlist_play_shuffle);
        ImageButton pauseButton = findViewById(R.id.btn_cls_playlist_pause);
        stopButton = findViewById(R.id.btn_cls_playlist_stop);
        prevButton = findViewById(R.id.btn_cls_playlist_prev);
        nextButton = findViewById(R.id.btn_cls_playlist_next);
        ImageButton shuffleButton = findViewById(R.id.btn_cls_playlist_shuffle);

        // The play, stop, next and prev handlers disable all controls before sending their
        // command, so no second command can be started while one is pending.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback(MyPlaylistActivity.this, false);
            }
        });

        shufflePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback(MyPlaylistActivity.this, true);
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPlaylistActivity activity = MyPlaylistActivity.this;

                activity.disableControls();
                activity.apiClient.sendCommand(CommandType.STOP, new PlaylistSyncCallback(activity));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPlaylistActivity activity = MyPlaylistActivity.this;

                activity.disableControls();
                activity.apiClient.sendCommand(CommandType.NEXT, new PlaylistUpdateCallback(activity));
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPlaylistActivity activity = MyPlaylistActivity.this;

                activity.disableControls();
                activity.apiClient.sendCommand(CommandType.PREV, new PlaylistFetchCallback(activity));
            }
        });

        // Sets the first visible buttons from the state at creation time; in any other state the
        // layout defaults stay. onResume calls updateControls, which sets them again.
        if (apiClient.isState(ApiClient.Request.CLS_STATE_BOT_PLAYING)) {
            playButton.setVisibility(View.GONE);
            shufflePlayButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }
        else if (apiClient.isState(ApiClient.Request.CLS_STATE_BOT_PLAYING_PAUSED)) {
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            shufflePlayButton.setVisibility(View.GONE);
        }
        else if (apiClient.isState(ApiClient.Request.CLS_STATE_BOT_STOPPED)) {
            playButton.setVisibility(View.VISIBLE);
            shufflePlayButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
        }

        // The adapter and the list view both hold mediaList, so a later refill followed by
        // notifyDataSetChanged updates the rows.
        mediaList = new ArrayList<>();
        playlistAdapter = new NotificationAdapter(this, R.layout.playlist_list_row, mediaList, listView);
        listView.setListener(this);
        listView.setAdapter(playlistAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onStateChanged(ApiClient.Request state) {
        updateControls();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final MediaSource source;
        MenuItem itemRename, itemRemove;
        int viewId = v.getId();

        if (viewId == R.id.listView) {
            ListView lv = (ListView) v;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The entry is taken from the list view's own media list at the pressed position, and
            // the menu item closures keep it.
            source = listView.getMediaList().get(info.position);

            itemRename = menu.add("Renomear");
            itemRename.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showRenameDialog(source);
                    return false;
                }
            });

            itemRemove = menu.add("Remover da playlist");
            itemRemove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Removal sends the entry's title as its id; the PlaylistRemoveCallback is
                    // given the entry itself.
                    MyPlaylistActivity.this.apiClient.removeFile(source.title, new PlaylistRemoveCallback(MyPlaylistActivity.this, source));
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.btn_menu_add_playlist:
                // Opens the media library screen so files can be added; returns false instead of
                // true.
                Intent intent = new Intent(this, MyMediaLibraryListActivity.class);
                startActivity(intent);
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        apiClient.removeStateListener(this);
    }

    public void onResume() {
        super.onResume(); // Always call the superclass method first
        // The listener list is changed inside a lock on the list itself, so this add does not
        // interleave with other code that locks it. onPause removes the listener through
        // removeStateListener.
        synchronized (this.apiClient.stateListeners) {
            this.apiClient.stateListeners.add(this);
        }
        // Requests the player state, reloads the playlist, then applies the current state to the
        // buttons, every time the screen returns to the foreground.
        this.apiClient.requestState(new PlaylistDataCallback(this));
        loadPlaylist();
        updateControls();
    }

    @Override
    public void onItemDragged(int position) {
        dragPosition = position;
    }

    /**
     * Called when a drag ends at position. If it ends where it started, only the drag is cleared.
     * Otherwise the order value of the neighbour the item now sits next to is sent as its new
     * order. Example: dragged from 1 to 3, so the value comes from index 2; dragged from 3 to 1,
     * it comes from index 2 as well, this time as the entry below.
     */
    @Override
    public void onItemMoved(int position) {
        final long order;

        if (position == dragPosition) {
            dragPosition = -1;
            return;
        }

        // The field sizeBytes holds the order value that is sent and rewritten here.
        if (position > dragPosition) {
            order = mediaList.get(position - 1).sizeBytes;
        }
        else {
            order = mediaList.get(position + 1).sizeBytes;
        }

        final MediaSource item = mediaList.get(position);
        ApiClient client = apiClient;
        String itemId = item.title;
        ResponseListener listener = new ResponseListener() {
            // Renumbers the block between the new and old index only when the returned item has
            // the same title as the moved one, ignoring case. It counts outward from the order the
            // server assigned. Example: moved from 1 to 3 and server order 10 gives index 3 = 10,
            // index 2 = 9, index 1 = 8.
            @Override
            public void onSuccess(Object data) {
                final MediaSource movedItem = (MediaUploadItem) data;
                long adapterItemOrder;

                if (item.title.equalsIgnoreCase(movedItem.title)) {
                    adapterItemOrder = movedItem.sizeBytes;

                    if (position > dragPosition) {
                        for (int i = position; i >= dragPosition; i--, adapterItemOrder--) {
                            mediaList.get(i).sizeBytes = adapterItemOrder;
                        }
                    } else {
                        for (int i = position; i <= dragPosition; i++, adapterItemOrder++) {
                            mediaList.get(i).sizeBytes = adapterItemOrder;
                        }
                    }
                    listView.setMediaList(mediaList);
                    playlistAdapter.notifyDataSetChanged();

                    if (AppContext.debugEnabled) {
                        for (MediaSource source : mediaList) {
                        }
                    }
                }
                // The drag is cleared whether or not the titles matched.
                dragPosition = -1;
            }

            @Override
            public void onError(CommandResponse errorMsg) {
                // Shows a dialog only for a response with success set and the message "version
                // conflict". Its refresh button requests state and reloads the whole list. Every
                // other error just clears the drag.
                if (errorMsg.success && errorMsg.message.equalsIgnoreCase("version conflict")) {
                    cancelConnection();
                    alertDialog = new AlertDialog.Builder(MyPlaylistActivity.this)
                            .setTitle("Playlist desatualizada")
                            .setMessage("A a\u00e7\u00e3o n\u00e3o foi completada porque a playlist foi modificada por outro usu\u00e1rio.")
                            .setPositiveButton(R.string.refresh,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            apiClient.requestState(new PlaylistDataCallback(MyPlaylistActivity.this));
                                            loadPlaylist();
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    alertDialog.show();
                }
                dragPosition = -1;
            }
        };
        AppLog.logDebug("CloudStreamController", "requestPlaylistFiles: ");
        // Builds the SETFILE command by hand: id is the title, version is the client's
        // playlistVersion, and order is the neighbour value chosen above. The SetFileHandler
        // passes the result to the listener.
        Command command = new Command();
        command.timestamp = System.currentTimeMillis();
        Notification.NotificationType notificationType = Notification.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        command.origin = client.getOrigin();
        command.target = ServiceType.PLAYLISTS;
        command.type = CommandType.SETFILE;
        command.label = client.channel;
        command.handler = new SetFileHandler(client, listener);
        command.putParam("id", itemId);
        command.putParam("version", client.playlistVersion);
        command.putParam("order", order);
        client.send(command);
    }

    /**
     * Sends a LISTFILES command for the client's channel. On success the shared list is replaced
     * in place and the controls are enabled or disabled by whether it has entries. Errors leave
     * the list and buttons unchanged.
     */
    public final void loadPlaylist() {
        ApiClient client = apiClient;
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(Object data) {
                List<MediaSource> items = (List<MediaSource>) data;
                MyPlaylistActivity.this.mediaList.clear();
                MyPlaylistActivity.this.mediaList.addAll(items);
                listView.setMediaList(mediaList);
                playlistAdapter.notifyDataSetChanged();

                // An empty playlist keeps every control disabled, so play cannot be sent with
                // nothing to play.
                if (MyPlaylistActivity.this.mediaList.size() > 0) {
                    enableControls();
                }
                else {
                    disableControls();
                }
            }

            @Override
            public void onError(CommandResponse errorMsg) {
            }
        };
        AppLog.logDebug("CloudStreamController", "requestPlaylistFiles: ");
        Command command = new Command();
        command.timestamp = System.currentTimeMillis();
        Notification.NotificationType notificationType = Notification.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        command.origin = client.getOrigin();
        command.target = ServiceType.PLAYLISTS;
        command.type = CommandType.LISTFILES;
        command.label = client.channel;
        command.handler = new ListFilesHandler(client, listener);
        client.send(command);
    }

    /**
     * Disables all five playback buttons and dims them to half opacity. enableControls and
     * updateControls undo this for the buttons they cover.
     */
    public void disableControls() {
        playButton.setEnabled(false);
        shufflePlayButton.setEnabled(false);
        stopButton.setEnabled(false);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

        playButton.setAlpha(0.5f);
        shufflePlayButton.setAlpha(0.5f);
        stopButton.setAlpha(0.5f);
        prevButton.setAlpha(0.5f);
        nextButton.setAlpha(0.5f);

    }

    /**
     * Builds the rename dialog in code: a single text field, filled with the current display name,
     * inside a vertical layout.
     */
    public void showRenameDialog(final MediaSource source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Renomear arquivo");

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Define Input Params
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Margins are given in dp and turned into pixels by the screen density. At density 2.0, 24
        // becomes 48 px and 6 becomes 12 px.
        final float scale = getResources().getDisplayMetrics().density;
        param.setMargins((int) (24 * scale), (int) (6 * scale), (int) (24 * scale), (int) (6 * scale));
        input.setLayoutParams(param);
        input.setText(source.displayName);

        container.addView(input, param);
        LinearLayout.LayoutParams lpSizeview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpSizeview.setMargins((int) (24 * scale), (int) (16 * scale), (int) (24 * scale), (int) (-6 * scale));


        builder.setView(container);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new name is written to the entry before the request is sent, and the title
                // stays the id. On success the list view is refreshed from the same shared list.
                source.displayName = input.getText().toString();
                apiClient.renameFile(source.title, source.displayName, null, new ResponseListener() {
                    @Override
                    public void onSuccess(Object data) {
                        Void v = (Void) data;
                        MyPlaylistActivity.this.listView.setMediaList(mediaList);
                        MyPlaylistActivity.this.playlistAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(CommandResponse errorMsg) {
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Disables the controls, then resumes if the player is paused and starts a new run otherwise.
     * The shuffle flag is only passed on in the second case.
     */
    public static void startPlayback(MyPlaylistActivity activity, boolean shuffle) {
        activity.disableControls();

        if (activity.apiClient.isState(ApiClient.Request.CLS_STATE_BOT_PLAYING_PAUSED)) {
            activity.apiClient.sendCommand(CommandType.RESUME, new PlaylistResumeCallback(activity));
        }
        else {
            activity.apiClient.play(shuffle, new PlaylistRefreshCallback(activity));
        }
    }

    /**
     * Resets the buttons to a hidden or disabled base, then turns on what the current state
     * allows. Ordinals 0 and 2 show play and shuffle play. Ordinal 1 shows stop and enables prev
     * and next. Any other ordinal leaves the base as it is.
     */
    public void updateControls() {
        Log.d("CLSLOG", new StringBuilder("setupClsControls: state: ").append(apiClient.getState()).toString());

        playButton.setVisibility(View.GONE);
        shufflePlayButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        prevButton.setAlpha(0.5f);
        nextButton.setAlpha(0.5f);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

        // Cases are the ordinals of the controller's state
        switch (apiClient.getState().ordinal()) {
            case 0:
            case 2:
                playButton.setVisibility(View.VISIBLE);
                shufflePlayButton.setVisibility(View.VISIBLE);
                break;

            case 1:
                stopButton.setVisibility(View.VISIBLE);
                prevButton.setAlpha(1.0f);
                nextButton.setAlpha(1.0f);
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
                break;
        }
    }

    /**
     * Does nothing when the list view's media list is empty. If reading that list throws, the
     * stack trace is printed and enabling goes on.
     */
    public void enableControls() {
        try {
            if (listView.getMediaList().isEmpty()) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        playButton.setEnabled(true);
        shufflePlayButton.setEnabled(true);
        stopButton.setEnabled(true);

        playButton.setAlpha(1.0f);
        shufflePlayButton.setAlpha(1.0f);
        stopButton.setAlpha(1.0f);

        // Prev and next are enabled only while the player is playing; in every other state they
        // keep whatever state they had before.
        if (apiClient.isState(ApiClient.Request.CLS_STATE_BOT_PLAYING)) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            prevButton.setAlpha(1.0f);
            nextButton.setAlpha(1.0f);
        }
    }
}
