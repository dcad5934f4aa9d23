/*
 * Lists the channel's media library and uploads new videos to it. The list comes from a FILES LIST
 * command in loadLibrary, which runs on each resume and on each swipe; MediaAdapter draws rows
 * from the shared mediaItems list. A picked video goes through MyImageViewActivity, then
 * onActivityResult copies it and starts a VideoCompressTask. The task's callbacks onStart,
 * onFinished, onFailed and onCancelled record the item in the local media table and pass it to
 * uploadItem. Rename, delete and resend reach the static dialog helpers through the context menu
 * or the row popup.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.ServicesController;
import app.core.lib.chat.UploadProgressCallback;
import app.core.lib.chat.UploadResultCallback;
import cloud.dortavo.ApiClient;
import cloud.dortavo.Command;
import cloud.dortavo.CommandResponse;
import cloud.dortavo.CommandResponseHandler;
import cloud.dortavo.CommandType;
import cloud.dortavo.ResponseListener;
import cloud.dortavo.ServiceType;
import app.core.lib.cloud.UploadResponseHandler;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.FileUtils;
import app.media.Notification;
import app.media.VideoCompressTask;
import app.channel.model.MediaUploadItem;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.MediaDeleteListener;
import app.ui.listeners.MediaLibraryCancelListener;
import app.ui.listeners.MediaLibraryDialogDismissListener;
import app.ui.listeners.MediaLibraryDismissListener;
import app.ui.listeners.MediaListScrollRunnable;
import app.ui.listeners.MediaStopListener;
import app.ui.listeners.RenameGroupListener;

import tv.ip.myheart.videocompressor.MediaController;
import tv.ip.school.box.R;

public class MyMediaLibraryListActivity extends BaseActivity2 implements VideoCompressTask.CompressCallback {
    
    /**
     * Taken from the inherited controller in onCreate; the library, selection and upload calls in
     * this class all go through it.
     */
    public ApiClient apiClient;
    
    public Toolbar toolbar;
    public SwipeRefreshLayout swipeRefresh;
    public ListView listView;
    public MediaAdapter adapter;
    
    /**
     * Backing list for MediaAdapter: loadLibrary replaces it wholesale and uploadItem appends to
     * it. Every change must be followed by notifyDataSetChanged so the list view matches.
     */
    public ArrayList<MediaUploadItem> mediaItems = new ArrayList<MediaUploadItem>();
    
    public static final int NO_FLAGS =  0;
    
    /**
     * outputDir, displayName and file are set in onActivityResult before compression starts, and
     * onStart reads them again, so they always describe the latest pick.
     */
    public String outputDir;
    public String displayName;
    public File file;
    /**
     * Tracks only the latest pick; the compression callbacks ignore any path other than this
     * item's own, compared without regard to case.
     */
    public MediaUploadItem currentItem;
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set here so it is ready before onResume calls loadLibrary on it.
        apiClient = controller.apiClient;
        
        setContentView(R.layout.activity_media_library_list);
        
        this.toolbar = findViewById(R.id.app_bar);
        // The toolbar is optional in the layout; the up arrow is enabled only when both the
        // toolbar and the support action bar exist.
        if (toolbar != null) {
            this.toolbar.setTitle(R.string.library);
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        
        swipeRefresh = findViewById(R.id.swipeContainer);
        // Pulling the list down re-runs loadLibrary, whose listener turns the spinner off on both
        // success and error.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLibrary();
            }
        });
        
        swipeRefresh.setColorSchemeResources(R.color.accentColor);
        
        listView = findViewById(R.id.listView);
        adapter = new MediaAdapter();
        listView.setAdapter(adapter);
        listView.setTranscriptMode(1);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }
    
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        final int viewId = view.getId();
        // Only the list view is registered for this menu, so other views get no entries.
        if (viewId != R.id.listView) {
            return;
        }
        
        ListView listView = (ListView) view;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu info position indexes mediaItems directly, which holds because the adapter maps
        // position to mediaItems one to one.
        final MediaUploadItem mediaItem = mediaItems.get(info.position);
        // Both entries open the same dialogs as the row's popup menu; returning false leaves the
        // click to normal menu handling too.
        menu.add(R.string.rename).setOnMenuItemClickListener((new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem1) {
                showRenameDialog(MyMediaLibraryListActivity.this, mediaItem);
                return false;
            }
        }));
        menu.add(R.string.delete_library_item).setOnMenuItemClickListener((new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem1) {
                showDeleteDialog(MyMediaLibraryListActivity.this, mediaItem);
                return false;
            }
        }));
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_library_list_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Home closes the screen and falls through to return true, the upload entry returns false
        // after its work, and any other item goes to the base class.
        if (itemId == android.R.id.home) {
            finish();
        }
        else if (itemId == R.id.btn_menu_upload) {
            // Picking needs API 21 or newer; request code 2 is the only code that onActivityResult
            // accepts.
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = new Intent(this, MyImageViewActivity.class);
                intent.putExtra("REQUEST_PICK_IMAGE", true);
                intent.putExtra("mime", "video/mp4");
                startActivityForResult(intent, 2);
            } else if (!isFinishing()) {
                // The message is the unsupported text, a new line, then the version label, a space
                // and the device's release string.
                String str = getString(R.string.unsuported_api_version_msg);
                str = str.concat("\n");
                String str2 = getString(R.string.your_version_is);
                str2 = str2.concat(" ");
                str2 = str2.concat(Build.VERSION.RELEASE);
                str = str.concat(str2);
                // Kept in the inherited alertDialog field; isFinishing is checked first so no
                // dialog is opened on a closing screen.
                alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.unsuported_api_version_title)
                .setMessage(str)
                .setPositiveButton(R.string.close, (new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog1, int which1) {
                         dialog1.dismiss();
                     }
                 }))
                .show();
            }
            return false;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
         // Anything other than a successful result for request code 2 is ignored, and so is a
         // missing intent or Uri.
         if (requestCode != 2 || resultCode != Activity.RESULT_OK) {
             return;
         }
         if (data == null) {
             return;
         }
         Uri uri = data.getData();
         if (uri == null) {
             return;
         }
         
         if (Build.VERSION.SDK_INT >= 21) {
             // Display name and size come from the provider's OpenableColumns. Size is only
             // logged, as "Unknown" when the column is null.
             Cursor returnCursor = getContentResolver().query(uri, null, null, null, null, null);
             try {
                 if (returnCursor != null) {
                     if (returnCursor.moveToFirst()) {
                         // baseName strips any path from the provider's name so the copy cannot
                         // land outside its folder.
                         String displayName = baseName(returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                         // An empty result from baseName, as for "." or "..", also falls back to
                         // the default name.
                         if (displayName == null || displayName.isEmpty()) {
                             displayName = "arquivo selecionado";
                         }
                         if (AppContext.debugEnabled) {
                             Log.i("MyMediaLibraryActivity", "Display Name: " + displayName);
                         }
                         int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                         String size = null;
                         if (!returnCursor.isNull(sizeIndex)) {
                             size = returnCursor.getString(sizeIndex);
                         } else {
                             size = "Unknown";
                         }
                         Log.i("MyMediaLibraryActivity", "Size: " + size);
                         
                         // The stored name drops ".mp4", so "clip.mp4" becomes "clip"; replace
                         // removes every occurrence, not only a trailing one.
                         this.displayName = displayName.replace(".mp4", "");
                         
                         outputDir = FileUtils.getVideoDirectory(this);
                         // the pick is copied apart from outputDir: the output is outputDir/<name>.mp4, which
                         // for a picked "<name>.mp4" is the same file (copied onto itself, then deleted)
                         file = FileUtils.copyToDirectory(displayName, this, uri, FileUtils.getTempDirectory(this));
                         
                         // Both values go unchanged to VideoCompressTask as its size and width
                         // arguments.
                         int fileSize = 450000;
                         int width = 640;
                         
                         // The activity is both the context and the CompressCallback, so the task
                         // reports back through onStart, onFinished, onFailed and onCancelled
                         // below.
                         VideoCompressTask compressTask = new VideoCompressTask(this, this, file, outputDir, this.displayName, fileSize, width);
                         compressTask.execute();
                     }
                 }
             } finally {
                 // Closing in finally releases the cursor even if the copy or the task start
                 // throws.
                 if (returnCursor != null) {
                     returnCursor.close();
                 }
             }
         } else if (!isFinishing()) {
             alertDialog = new AlertDialog.Builder(this)
                     .setTitle(R.string.unsuported_api_version_title)
                     .setMessage(R.string.unsuported_api_version_msg)
                     .setPositiveButton(R.string.close, (new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog1, int which1) {
                             dialog1.dismiss();
                         }
                     }))
                     .show();
         }
    }
    
    /**
     * Keeps only the last path segment, so "a/b/clip.mp4" gives "clip.mp4". "." and ".." give an
     * empty string and null stays null; the caller replaces both with its default name.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The spinner is turned on here because loadLibrary only ever turns it off; the list
        // reloads each time the screen returns, including after the picker.
        swipeRefresh.setRefreshing(true);
        
        this.loadLibrary();
    }
    
    /**
     * Clears the client cache, then asks the FILES service to LIST the "active" playlist; on
     * success mediaItems is replaced and the spinner stops, on error only the spinner stops.
     */
    public final void loadLibrary() {
        this.apiClient.clearCache();
        ApiClient client = this.apiClient;
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onSuccess(java.lang.Object object) {
                // The reply is cast to a list of MediaUploadItem and swapped in whole, so items
                // that uploadItem added locally stay only if the server returns them.
                final List<MediaUploadItem> list = (List<MediaUploadItem>) object;
                mediaItems.clear();
                mediaItems.addAll(list);
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
            }
            @Override
            public void onError(CommandResponse commandResponse) {
                swipeRefresh.setRefreshing(false);
            }
        };
        AppLog.log("CloudStreamController", "requestLibraryFiles");
        Command command = new Command();
        command.timestamp = System.currentTimeMillis();
        Notification.NotificationType eventType = Notification.NotificationType.NOTIFICATION_PLAYLIST_COMMAND;
        command.origin = client.getOrigin();
        command.target = ServiceType.FILES;
        command.type = CommandType.LIST;
        command.label = client.channel;
        // The label carries the client's channel, and the timestamp is taken when the command is
        // built.
        command.putParam("playlist_id", "active");
        // CommandResponseHandler passes the reply to listener, whose callbacks update the list and
        // the spinner.
        command.handler = new CommandResponseHandler(client, listener);
        client.send(command);
    }
    
    /**
     * Builds an edit dialog filled with the item's current name. Apply passes the item and the
     * field to RenameGroupListener, and Cancel goes to MediaLibraryCancelListener.
     */
    public static void showRenameDialog(final MyMediaLibraryListActivity activity, final MediaUploadItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rename_file);
        
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        
        final EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        
        LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        
        // Margins are given in dp and scaled by screen density; at density 2.0 the side margin is
        // 48 px and the top and bottom are 12 px.
        float density = activity.getResources().getDisplayMetrics().density;
        int m = (int) (24 * density);
        int m2 = (int) (6 * density);
        
        lLParams.setMargins(m, m2, m, m2);
        editText.setLayoutParams(lLParams);
        editText.setText(item.name);
        
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        
        lParams.setMargins(m, (int) (16 * density), m, (int) (-6 * density));
        
        // The field is added with lLParams, so these are the margins that apply.
        linearLayout.addView(editText, lLParams);
        
        builder.setView(linearLayout);
        
        builder.setPositiveButton(activity.getString(R.string.apply), new RenameGroupListener(activity, item, editText));
        builder.setNegativeButton(activity.getString(R.string.cancel), new MediaLibraryCancelListener(activity));
        
        builder.show();
    }
    
    /**
     * Confirming passes the item to MediaDeleteListener. cancelConnection runs before the dialog
     * appears, and the dialog is kept in activity.alertDialog.
     */
    public static void showDeleteDialog(final MyMediaLibraryListActivity activity, final MediaUploadItem item) {
        activity.cancelConnection();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.dialog_delete_library_item_title)
        .setMessage(R.string.dialog_delete_library_item_msg)
        .setPositiveButton(R.string.dialog_delete_library_item_confirm_btn, new MediaDeleteListener(activity, item))
        .setNegativeButton(R.string.cancel, new MediaLibraryDismissListener(activity));
        activity.alertDialog = builder.create();
        activity.alertDialog.show();
    }
    
    /**
     * Same shape as showDeleteDialog but shown after a failed delete; confirming passes the item
     * to MediaStopListener.
     */
    public static void showDeleteErrorDialog(final MyMediaLibraryListActivity activity, final MediaUploadItem item) {
        activity.cancelConnection();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(R.string.dialog_delete_library_item_error_title)
        .setMessage(R.string.dialog_delete_library_item_error_msg)
        .setPositiveButton(R.string.dialog_delete_library_item_error_confirm_btn, new MediaStopListener(activity, item))
        .setNegativeButton(R.string.cancel, new MediaLibraryDialogDismissListener(activity));
        activity.alertDialog = builder.create();
        activity.alertDialog.show();
    }
    
    /**
     * Starts or restarts one upload; it is called after transcoding, from a row's retry button and
     * from the popup's resend entry.
     */
    public void uploadItem(MediaUploadItem item) {
        File file = new File(item.path);
        
        // The state is set before the list refresh so the redrawn row reflects the upload.
        item.state = MediaUploadItem.UploadState.UPLOADING;
        
        boolean found = false;
        // Paths are compared without regard to case, so an item that is retried and already listed
        // is not added twice.
        for (MediaUploadItem i2 : this.mediaItems) {
            if (item.path.equalsIgnoreCase(i2.path)) {
                found = true;
                break;
            }
        }
        
        if (!found) {
            this.mediaItems.add(item);
        }
        
        adapter.notifyDataSetChanged();
        // Posted to the list view's queue, so it runs after this call returns rather than in the
        // middle of the refresh.
        listView.post(new MediaListScrollRunnable(this));
        
        ResponseListener responseListener = new ResponseListener() {
            @Override 
            public void onSuccess(Object object) {
                final String result = (String) object;
                // A finished upload reloads the library from the server; errors are ignored here.
                loadLibrary();
            }
            @Override 
            public void onError(CommandResponse cmdResponse) {
            }
        };
        
        // The item is registered with the client before any transfer starts.
        this.apiClient.registerUpload(item);
        AppContext appContext = this.apiClient.appContext;
        UploadResponseHandler responseHandler = new UploadResponseHandler(this.apiClient, item, responseListener);
        // When settings disable chat attachments, the item is still registered and marked
        // UPLOADING, but no transfer starts.
        if (!appContext.settings.chatAttachmentsDisabled) {
            // keep the device awake while the first upload runs
            if (appContext.activeUploads <= 0) {
                // A new lock is taken only when activeUploads is zero or less, so overlapping
                // uploads share one. acquire(600000L) lets it lapse by itself after 600000 ms,
                // which is 10 minutes.
                PowerManager powerManager = (PowerManager) appContext.context.getSystemService("power");
                if (powerManager != null) {
                    appContext.wakeLock = powerManager.newWakeLock(1, appContext.getClass().getName());
                    appContext.wakeLock.acquire(600000L);
                }
            }
            UploadProgressCallback progressCallback = new UploadProgressCallback(appContext, item);
            UploadResultCallback resultCallback = new UploadResultCallback(appContext, responseHandler, item);
            // The counter goes up for each transfer started here, and the lock check above reads
            // it.
            appContext.activeUploads++;
            ServicesController fileUploader = appContext.servicesController;
            // Kind ordinals 1 and 3 upload as "audio/mp3" and every other kind as "video/mp4",
            // matching the audio labels that getView shows.
            int ordinal = item.kind.ordinal();
            fileUploader.uploadFile(file, ordinal != 1 && ordinal != 3 ? "video/mp4" : "audio/mp3", item.duration,
                    false, true, false, resultCallback, progressCallback);
        }
    }
    
    /**
     * Caches a row's views so a recycled row skips findViewById; getView stores it as the row's
     * tag.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        
        public TextView infoView;
        
        public ImageButton selectButton;
        public ImageButton unselectButton;
        public ImageButton optionsButton;
        public ImageButton retryButton;
        
        public FrameLayout progressRoot;
        public TextView progressText;
    }
    
    /**
     * Draws one row per entry of mediaItems: the position is the list index and also the item id.
     */
    public class MediaAdapter extends BaseAdapter {

        /**
         * Lets ItemOptionsListener and PopupItemClickListener reach the activity through an
         * adapter reference.
         */
        public final MyMediaLibraryListActivity activity = MyMediaLibraryListActivity.this;
    
        public MediaAdapter() {
        }
    
        @Override
        public int getCount() {
            return mediaItems.size();
        }
        
        @Override
        public MediaUploadItem getItem(int position) {
            if (position <= mediaItems.size() &&
                mediaItems.size() != 0
            ) {
                return mediaItems.get(position);
            } else {
                return null;
            }
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MediaUploadItem item = getItem(position);
            // When there is no item for the position, convertView is returned unchanged.
            if (item == null) {
                return convertView;
            }
            final ViewHolder holder;
            // New rows are inflated and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MyMediaLibraryListActivity.this);
                convertView = inflater.inflate(R.layout.media_library_list_row, parent, false);
                
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.listText);
                holder.subtitleView = convertView.findViewById(R.id.listSubText);
                holder.infoView = convertView.findViewById(R.id.txt_info);
                
                holder.selectButton = convertView.findViewById(R.id.btn_selected);
                holder.unselectButton = convertView.findViewById(R.id.btn_unselected);
                holder.optionsButton = convertView.findViewById(R.id.btn_options);
                
                holder.retryButton = convertView.findViewById(R.id.btn_uploadfailed);
                
                holder.progressRoot = convertView.findViewById(R.id.progress_root);
                holder.progressText = convertView.findViewById(R.id.progress_txt);
                
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.titleView.setText(item.name);
            
            String typeName = "";
            
            // Kind ordinals 1 and 3 label the row audio and 2 and 4 label it video; any other kind
            // leaves the label empty, and the subtitle is then hidden.
            switch (item.kind.ordinal()) {
            case 1:
                typeName = "Áudio";
                break;
            case 2:
                typeName = "Vídeo";
                break;
            case 3:
                typeName = "Áudio";
                break;
            case 4:
                typeName = "Vídeo";
                break;
            }
            
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(typeName);
            if (typeName.isEmpty()) {
                holder.subtitleView.setVisibility(View.GONE);
            }
            
            // Duration is in seconds. 3725 gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, shown
            // as "1:02:05"; under an hour, 125 shows as "2:05".
            if (item.duration >= 3600) {
                holder.infoView.setText(String.format(
                "%d:%02d:%02d",
                TimeUnit.SECONDS.toHours(item.duration),
                TimeUnit.SECONDS.toMinutes(item.duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(item.duration)),
                TimeUnit.SECONDS.toSeconds(item.duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(item.duration))
                ));
            } else {
                holder.infoView.setText(String.format(
                "%d:%02d",
                TimeUnit.SECONDS.toMinutes(item.duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(item.duration)),
                TimeUnit.SECONDS.toSeconds(item.duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(item.duration))
                ));
            }
            
            // Buttons inside a row are made non-focusable so the row itself still receives clicks
            // and long presses.
            holder.selectButton.setFocusable(false);
            holder.unselectButton.setFocusable(false);
            holder.retryButton.setFocusable(false);
            
            // Every control is reset first because a recycled row keeps whatever visibility the
            // previous item left on it.
            holder.selectButton.setVisibility(View.GONE);
            holder.unselectButton.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);
            holder.progressRoot.setVisibility(View.GONE);
            holder.optionsButton.setVisibility(View.INVISIBLE);
            
            // Uploaded video and audio not yet in state CLS_SAVED show their upload status; every
            // other row gets the options and selection controls.
            if ((item.kind == MediaUploadItem.MediaKind.UPLOADED_VIDEO ||
                item.kind == MediaUploadItem.MediaKind.UPLOADED_AUDIO) &&
                item.state != MediaUploadItem.UploadState.CLS_SAVED
            ) {
                // States with ordinal 5 or lower count as in progress. The row's progress text is
                // handed to the item so that onUploadState can write the percentage into it.
                if (item.state.ordinal() <= 5) {
                    holder.progressRoot.setVisibility(View.VISIBLE);
                    item.statusView = holder.progressText;
                } else if (item.state == MediaUploadItem.UploadState.UPLOAD_FAILED) {
                    // A failed upload shows the options button and a retry button that calls
                    // uploadItem on the same item.
                    holder.optionsButton.setVisibility(View.VISIBLE);
                    
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadItem(item);
                        }
                    });
                } else if (item.state == MediaUploadItem.UploadState.UPLOAD_COMPLETED) {
                    holder.optionsButton.setVisibility(View.VISIBLE);
                    holder.progressRoot.setVisibility(View.GONE);
                }
            } else {
                holder.optionsButton.setVisibility(View.VISIBLE);
                
                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local flag flips and the list redraws before the client call, and
                        // both listeners of that call are empty, so the reply is not used.
                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();
                        apiClient.selectItem(item.path, new ResponseListener() {
                            @Override
                            public void onSuccess(Object object) {
                            
                            }
                            @Override
                            public void onError(CommandResponse commandResponse) {
                            
                            }
                        });
                    }
                });
                
                holder.unselectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.selected = !item.selected;
                        adapter.notifyDataSetChanged();
                        apiClient.unselectItem(item.path, new ResponseListener() {
                            @Override
                            public void onSuccess(Object object) {
                            
                            }
                            @Override
                            public void onError(CommandResponse commandResponse) {
                            
                            }
                        });
                    }
                });
                
                // Only one of the two buttons is visible, chosen by item.selected.
                if (item.selected) {
                    holder.selectButton.setVisibility(View.VISIBLE);
                    holder.unselectButton.setVisibility(View.GONE);
                } else {
                    holder.selectButton.setVisibility(View.GONE);
                    holder.unselectButton.setVisibility(View.VISIBLE);
                }
            }
            
            holder.optionsButton.setFocusable(false);
            // Set on every drawn row, even where the button stays invisible; ItemOptionsListener
            // builds the popup when the button is tapped.
            holder.optionsButton.setOnClickListener(new ItemOptionsListener(this, item));
            
            return convertView;
        }
    }

    /**
     * Called by the compression task with its output path. It builds currentItem from the
     * displayName and file left by onActivityResult and marks it TRANSCODING.
     */
    @Override
    public void onStart(String path) {
        currentItem = new MediaUploadItem();
        currentItem.path = path;
        currentItem.name = displayName;
        currentItem.duration = FileUtils.getDuration(file);
        currentItem.kind = MediaUploadItem.MediaKind.UPLOADED_VIDEO;
        currentItem.createdAt = System.currentTimeMillis();
        currentItem.state = MediaUploadItem.UploadState.TRANSCODING;
        
        // The channel id stored on the item becomes the row's channel column.
        currentItem.remoteId = AppContext.instance.channelId;
        
        // store the item in the media table, updating the row if it already exists
        ChatDatabase database = ChatDatabase.instance;
        // For any other code that locks the same instance, the lookup and the write below run as
        // one step.
        synchronized (database) {
            MediaUploadItem existing = database.getMedia(currentItem.path);
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("awsid", currentItem.fileName);
            values.put("name", currentItem.name);
            values.put("channel", currentItem.remoteId);
            values.put("duration", Integer.valueOf(currentItem.duration));
            values.put("type", Integer.valueOf(currentItem.kind.ordinal()));
            values.put("status", Integer.valueOf(currentItem.state.ordinal()));
            values.put("timestamp", Long.valueOf(currentItem.createdAt));
            // Rows are keyed by path in the id column: an existing row is updated in place,
            // otherwise the path is added as id and a new row is inserted.
            if (existing != null) {
                writableDatabase.update("my_cls_media", values, "id=?", new String[]{existing.path});
            } else {
                values.put("id", currentItem.path);
                writableDatabase.insert("my_cls_media", null, values);
            }
        }
    }

    /**
     * Only the current item's path is handled. It is marked TRANSCODE_COMPLETE in memory and in
     * the database, then uploaded.
     */
    @Override
    public void onFinished(String path, MediaController.Status result) {
        if (currentItem != null && currentItem.path.equalsIgnoreCase(path)) {
            currentItem.state = MediaUploadItem.UploadState.TRANSCODE_COMPLETE;
            ChatDatabase.instance.setMediaStatus(path, currentItem.state);
            uploadItem(currentItem);
        }
    }

    /**
     * The failed item's row is removed and, unless the screen is closing, an error dialog is
     * shown; currentItem itself is left unchanged.
     */
    @Override
    public void onFailed(String path) {
        if (currentItem != null && currentItem.path.equalsIgnoreCase(path)) {
            ChatDatabase.instance.deleteMedia(path);
            if (!isFinishing()) {
                String str = getString(R.string.transcode_error_msg);
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.transcode_error_title)
                        .setMessage(str)
                        .setPositiveButton(R.string.close, (new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }))
                        .show();
            }
        }
    }

    /**
     * A cancelled transcode only removes the row, with no dialog.
     */
    @Override
    public void onCancelled(String path) {
        if (currentItem != null && currentItem.path.equalsIgnoreCase(path)) {
            ChatDatabase.instance.deleteMedia(path);
        }
    }
    
    @Override
    public ContextEventListener createListener() {
        // The listener is bound to this activity; onShowPlayer forwards to showPlayerFragment with
        // its last flag fixed to true.
        return new ContextEventListener(this) {
            @Override
            public void onShowPlayer(boolean mediaType, boolean mediaState, boolean mediaLoading, String eTitle) {
                showPlayerFragment(mediaType, mediaState, mediaLoading, eTitle, true);
            }
    
            @Override
            public void onUploadState(MediaUploadItem item, int progress) {
                // Only the first item whose path matches, ignoring case, is updated; progress 42
                // shows "42%". A missing statusView throws into the catch, and the loop still ends
                // after that item.
                for (MediaUploadItem otherItem : mediaItems) {
                    try {
                        if (!otherItem.path.equalsIgnoreCase(item.path)) {
                            continue;
                        }
                        otherItem.statusView.setText(String.format("%d%%", progress));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        };
    }
}
