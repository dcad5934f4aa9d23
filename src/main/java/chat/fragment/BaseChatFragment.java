/*
 * Abstract fragment with the shared logic of a chat screen. It inflates the chat layout and wires
 * the input bar, attachment pickers, voice recording, link previews, reply panel and selection
 * toolbar, and it turns every outgoing item into a ChatMessage. Permission listeners and buttons
 * start activities with numeric request codes, and onActivityResult routes each result to a send
 * method. Every send method ends in enqueueMessage, which stores the message, appends it to the
 * synchronized messages list shown by MessageAdapter and hands it to the session. Voice notes are
 * recorded under a lock on the fragment, and the item callbacks drive audio playback by switching
 * audio mode, focus and the proximity sensor. Subclasses supply showAttachMenu, updateSendState
 * and notifyTyping, and setOpen calls made before onCreateView are held until the view exists.
 */
package chat.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.ControllerListener;
import app.chat.LinkPreviewFetcher;
import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.database.ChatDatabase;
import app.media.AudioPlayer;
import app.media.AppLog;
import app.media.ConnectionTask;
import app.media.FileUtils;
import app.media.VideoCompressTask;
import app.media.Notification.NotificationMediaType;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.ChatScreenContract;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.MarketplaceWebViewActivity;
import tv.ip.my.activities.MyGroupMessageStatusActivity;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.util.AppImageView;
import tv.ip.myheart.videocompressor.MediaController;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import shared.chat.util.media.ChatMediaUtils;

/**
 * The fragment is both the UI controller and the callback target for location updates, connection
 * tasks, chat items, audio playback and video compression, so several interface methods here have
 * empty bodies. A concrete subclass must implement showAttachMenu, updateSendState and
 * notifyTyping.
 */
public abstract class BaseChatFragment extends androidx.fragment.app.Fragment implements LocationListener, ConnectionTask.ConnectionCallback,
        ChatCallback, AudioPlayer.PlaybackCallback, VideoCompressTask.CompressCallback
{
    public static final int DEFAULT_ID = 0;

    public View selectionToolbar;
    public SwipeRefreshLayout swipeRefresh;
    public View attachmentsPanel;
    public TypedArray nameColors;
    public View inputChoseView;
    /**
     * Maps a sender name to the colour nextNameColor picked for it, so a sender keeps one colour
     * for the life of the fragment; it is filled in addToHistory.
     */
    public Map<String, Integer> nameColorMap;
    public TextView recordTimeText;
    public View recordView;
    public View recordSlideView;
    public TextView recordCancelInfo;
    public TextView toolTitle;
    public View openGraphPanel;
    public TextView openGraphTitle;
    public Animation slideInAnimation;
    public TextView openGraphLink;
    public Animation slideOutAnimation;
    public AppImageView openGraphImage;
    public String openGraphUrl;
    public ImageButton closeOpenGraphButton;
    public MediaRecorder mediaRecorder;
    public View replyPanel;
    /**
     * Start of the current voice recording in session server time, in milliseconds. The timer text
     * and the one-second minimum on release both measure against the same clock.
     */
    public long recordStartTime;
    public TextView replyNickText;
    public TextView replyMessageText;
    public ImageButton closeReplyButton;
    /**
     * Absolute path of the m4a file being recorded, built in startRecord from the audio directory,
     * the user name and a timestamp; cancelRecord deletes it.
     */
    public String recordFilePath;
    public ImageButton deleteButton;
    public ImageButton shareButton;
    public ImageButton copyButton;
    public ImageButton forwardButton;
    public String openGraphTitleValue;
    public ImageButton infoButton;
    public String openGraphDescription;
    public ImageButton admButton;
    public String openGraphImageUrl;
    public ImageButton replyButton;
    public String openGraphLinkText;
    public TextView topDateHeader;
    public FloatingActionButton scrollBottomButton;
    public View limitedMessagesView;
    public Button limitedMessagesButton;
    public MessageAdapter messageAdapter;
    public String userName;
    public AttachSource attachSource;
    public String chatId;
    public AppContext session;
    public ContextEventListener chatCallbacks;
    public AlertDialog dialog;
    public String chatTitle;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public String chatDescription;
    public AudioManager audioManager;
    public AudioPlayer audioPlayer;
    public ListView chatListView;
    public BroadcastReceiver stickerReceiver;
    /**
     * Path of the temporary JPEG the camera writes into. It is set before the capture intent
     * starts and read back when request code 2 returns.
     */
    public String cameraImagePath;
    /**
     * Messages ticked in the list, re-sorted by timestamp after every change in onItemChecked. The
     * toolbar actions work on this list and clearSelection empties it.
     */
    public List<ChatMessage> selectedMessages;
    public EditText messageInput;
    public ImageButton sendButton;
    public ImageButton attachFileButton;
    public ImageButton takePhotoButton;
    /**
     * Mime type handed to the in-app picker when attachSource is MEDIA; the gallery dialog sets it
     * to image/jpeg or video/mp4 before calling pickMedia.
     */
    public String mimeType;
    public ImageButton closeAttachButton;
    public ImageButton proposalButton;
    public ImageButton recordButton;
    public TextView proposalLabel;
    /**
     * Created in onCreate. Each text change removes it and posts it again with a one-second delay,
     * so it runs only after typing pauses.
     */
    public Runnable typingCheckTask;
    public View sendMessagePanel;
    /**
     * Backing list for MessageAdapter, wrapped as synchronized because both the adapter and the
     * send paths use it. Each append is followed by notifyDataSetChanged so the ListView stays
     * consistent with the list.
     */
    public final List<ChatMessage> messages = Collections
            .synchronizedList(new ArrayList<ChatMessage>());
    public boolean replying = false;
    /**
     * Value of sendEnabled saved when a reply starts; it is restored through setOpen when the
     * reply is sent or closed.
     */
    public boolean replyRestoreEnabled = false;
    /**
     * Author and shortened text of the message being replied to. Both are reset to empty strings
     * whenever the reply ends.
     */
    public String replyAuthor = "";
    public String replyText = "";
    public boolean isGroup = false;
    /**
     * True for a channel conversation. It sets isChannel on outgoing messages and turns on the
     * shorter video capture limit, the video duration and size caps, the link preview size cap and
     * the moderation checks on delete.
     */
    public boolean restrictedChat = false;
    /**
     * Raw screen X where the record button was pressed. Horizontal drag is measured from it, and
     * it is reset to 0 when the gesture ends or the drag cancels.
     */
    public float touchStartX = 0.0F;
    public boolean hasSelection = false;
    public boolean autoScroll = true;
    /**
     * Makes sure only the first message appended in this fragment gets the today date header.
     */
    public boolean todayHeaderAdded = false;
    public boolean inputEnabled = true;
    public boolean canReply = true;
    public Handler uiHandler = new Handler();
    /**
     * Turns false after the first onResume, so the initial resume does not trigger a refresh.
     */
    public boolean firstStart = true;
    public boolean compactToolbar = false;
    public boolean compactRecordMode = false;
    /**
     * Set at the end of onCreateView. setOpen checks it to decide whether to act now or store the
     * value in pendingSendEnabled.
     */
    public boolean viewCreated = false;
    /**
     * Null when no setOpen call arrived before the view existed; otherwise it holds the last such
     * value, which is applied once the view is built.
     */
    public Boolean pendingSendEnabled = null;
    public boolean sendEnabled = true;
    public String pendingText = "";
    public String defaultText;
    public boolean isRecording = false;
    /**
     * Set by cancelRecord after it calls stopRecord. startRecord clears it again only after the
     * recorder has started.
     */
    public boolean recordCancelled = false;
    public Handler recordHandler = new Handler();

    // Updates the elapsed recording time every second
    public Runnable recordTimerTask = new Runnable()
    {
        @Override
        public void run()
        {
            long elapsed = AppContext.instance.getServerTime() - recordStartTime;
            // Example: 75000 ms elapsed gives 1 minute and 75 - 60 = 15 seconds, shown as 01:15.
            recordTimeText.setText(String.format(Locale.ENGLISH, "%02d:%02d",
                                                 TimeUnit.MILLISECONDS.toMinutes(elapsed),
                                                 TimeUnit.MILLISECONDS.toSeconds(elapsed)
                                                         - TimeUnit.MINUTES.toSeconds(
                                                         TimeUnit.MILLISECONDS.toMinutes(elapsed))));
            // The task keeps itself alive by posting itself again. Only stopRecord removes the
            // pending callback from recordHandler.
            recordHandler.postDelayed(recordTimerTask, 1000L);
        }
    };

    /**
     * Posted 600 ms after the record button goes down. The release handler removes it, so a short
     * tap never starts a recording.
     */
    public Runnable recordLongPressTask = new Runnable()
    {
        @Override
        public void run()
        {
            startRecord();
        }
    };

    /**
     * Message and row holder of the current or last audio playback. onProximityChanged reuses the
     * holder's seek bar, retry button and duration text to rebuild the player.
     */
    public ChatMessage playingMessage = null;
    public ChatMessage.MessageViewHolder playingHolder = null;
    /**
     * Audio mode read from the session's audio controller just before playback changes it. It is
     * restored when playback is paused or stopped.
     */
    public int audioMode = 0;
    public boolean openGraphVisible = false;
    /**
     * Next index into nameColors; it wraps to 0 after the last colour.
     */
    public int colorIndex = 0;

    // PERMISSIONS
    public PermissionListener recordPermission = new PermissionListener()
    {
        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions)
        {
        }

        @Override
        public void onPermissionGranted()
        {
        }
    };

    /**
     * Runs once the camera and storage permissions are granted. It creates a timestamped temp JPEG
     * in the app's external files directory, exposes it through FileProvider and starts the
     * capture with request code 2. onActivityResult handles that code by resizing and sending
     * cameraImagePath.
     */
    public PermissionListener cameraPermission = new PermissionListener()
    {

        @Override
        public void onPermissionGranted()
        {
            if (getActivity() == null || getActivity().isFinishing())
            {
                return;
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no installed app handles the capture intent; in
            // that case nothing starts and no file is created.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File photoFile = null;
                try
                {
                    photoFile = File.createTempFile("take_photo_" + timeStamp, ".jpg",
                                                    getActivity().getExternalFilesDir(null));

                    // Stored before the activity starts because the camera writes to EXTRA_OUTPUT.
                    // On return this path is how onActivityResult finds the image.
                    cameraImagePath = photoFile.getAbsolutePath();
                    Context context = getContext();

                    if (context == null)
                    {
                        return;
                    }

                    Uri photoURI = FileProvider
                            .getUriForFile(context,
                                           "tv.ip.school.box.fileprovider", photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Grants the receiving app permission on the FileProvider URI carried by the
                    // intent.
                    takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try
                    {
                        startActivityForResult(takePictureIntent, 2, null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (IOException ex)
                {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list)
        {
        }
    };

    /**
     * Launches the system video recorder with request code 4. The limit is in seconds, passed as
     * EXTRA_DURATION_LIMIT, and the result reaches handleVideoResult through onActivityResult.
     */
    public PermissionListener videoPermission = new PermissionListener()
    {

        @Override
        public void onPermissionGranted()
        {
            if (getActivity() == null || getActivity().isFinishing())
            {
                return;
            }

            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            int limit = 300; // 5 minutes
            if (restrictedChat)
            {
                limit = 60; // 1 minute
            }

            takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limit);
            if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null)
            {
                try
                {
                    startActivityForResult(takeVideoIntent, 4, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list)
        {

        }
    };

    /**
     * Acts on attachSource, which must be set before pickMedia. MEDIA opens the in-app picker with
     * the chosen mime under request code 1; FILE opens a system PDF chooser under request code 5.
     */
    public PermissionListener filePermission = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            switch (attachSource)
            {
                case MEDIA:
                    Intent imageViewIntent = new Intent(getContext(),
                                                       MyImageViewActivity.class);
                    imageViewIntent.putExtra("REQUEST_PICK_IMAGE", true);
                    imageViewIntent.putExtra("mime", mimeType);
                    startActivityForResult(imageViewIntent, 1, null);
                    break;
                case FILE:
                    Intent pdfIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pdfIntent.setType("application/pdf");
                    pdfIntent.addCategory(Intent.CATEGORY_OPENABLE);

                    try
                    {
                        startActivityForResult(Intent.createChooser(pdfIntent, "Selecione um arquivo PDF"), 5, null);
                    }
                    catch (Exception e)
                    {
                        // Starting the chooser throws when no activity handles ACTION_GET_CONTENT.
                        // The dialog then shows a linkified store search so a file manager can be
                        // installed.
                        TextView message = new TextView(getContext());
                        SpannableString linkText = new SpannableString(
                                "Instale um aplicativo gerenciador de arquivos para selecionar o documento a ser enviado. https://play.google.com/store/search?q=file%20explorer");
                        Linkify.addLinks(linkText, Linkify.WEB_URLS);
                        message.setText(linkText);
                        message.setMovementMethod(LinkMovementMethod.getInstance());

                        LinearLayout layout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // A 16 dp margin converted to pixels; for example, density 2.5 gives 40 px
                        // on each side.
                        int margin = (int) (getResources().getDisplayMetrics().density * 16);
                        params.setMargins(margin, margin, margin, margin);
                        layout.addView(message, params);

                        dialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Gerenciador de arquivos não encontrado")
                                .setView(layout)
                                .setPositiveButton("Fechar", new DismissOnClickListener(BaseChatFragment.this))
                                .show();
                    }
                    break;
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list)
        {
        }
    };

    /**
     * Opens the system picker over external audio with request code 3. onActivityResult resolves
     * the chosen item to a file path and sends it as audio.
     */
    public PermissionListener audioPickPermission = new PermissionListener()
    {
        @Override
        public void onPermissionGranted()
        {
            Intent audioIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

            try
            {
                startActivityForResult(audioIntent, 3, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> list)
        {

        }
    };

    /**
     * Resumes a paused audio message. It keeps the screen on through the playing row, picks the
     * call or music stream by earpiece mode, requests transient focus and resumes the player. The
     * proximity sensor is registered only when the host is MyPrivateMessageActivity and the
     * session audio controller is not connected.
     */
    @Override
    public void onItemUpdated(ChatMessage item, ChatMessage.MessageViewHolder holder)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        AppLog.log("LOGAUDIOPLAYER2", "resumeMediaPlayer");

        if (playingHolder != null && playingHolder.separatorView != null)
        {
            playingHolder.separatorView.setKeepScreenOn(true);
        }

        // Earpiece mode routes playback through the voice-call stream with MODE_IN_COMMUNICATION.
        // Otherwise normal mode and the music stream are used.
        if (session.isEarpieceMode())
        {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager
                    .requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        else
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager
                    .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        if (audioPlayer != null)
        {
            audioPlayer.resume();
        }

        if (!session.audioController.isConnected())
        {
            try
            {
                // Compares class names rather than using instanceof, so a subclass of
                // MyPrivateMessageActivity does not match.
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName()))
                {
                    ((MyPrivateMessageActivity) getActivity())
                            .registerProximitySensor();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public AudioPlayer getPlayer()
    {
        return audioPlayer;
    }

    /**
     * Redraws every row from the current messages list without loading anything.
     */
    @Override
    public void onRefresh()
    {
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Routes each picker result by request code: 1 in-app media picker, 2 camera photo, 3 audio
     * pick, 4 video capture, 5 PDF chooser, 6 contact pick, 7 forward target, 8 marketplace
     * product. Codes 1 and 2 are handled at the end and only on RESULT_OK; every other code checks
     * the result code in its own branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        if (requestCode != 1 && requestCode != 2)
        {
            if (requestCode == 3)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uri = data.getData();
                    if (uri == null)
                    {
                        return;
                    }

                    // The _data column holds the file system path of the picked media item.
                    // sendLocalFile needs a path, not a content URI.
                    String[] projection = {"_data"};
                    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    if (cursor == null)
                    {
                        return;
                    }

                    // An empty cursor sends nothing, and the cursor is closed either way.
                    if (cursor.moveToFirst())
                    {
                        sendLocalFile(cursor.getString(cursor.getColumnIndex(projection[0])), false);
                    }
                    cursor.close();
                }
            }
            else if (requestCode == 4)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // The capture result carries no mime extra, so one is added here to pass the
                    // check at the start of handleVideoResult.
                    data.putExtra("mime", "video/mp4");
                    handleVideoResult(data);
                }
            }
            else if (requestCode == 5)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String mime = null;
                    Uri uri = data.getData();
                    if (uri != null)
                    {
                        mime = getActivity().getContentResolver().getType(uri);
                    }

                    // Only a content type reported as application/pdf is accepted. A null URI or
                    // any other type shows the same invalid file dialog as a failed copy.
                    if (mime != null && mime.equalsIgnoreCase("application/pdf"))
                    {
                        try
                        {
                            // The provider's name is reduced to its last path component before it
                            // becomes part of a local path, so a/b/doc.pdf becomes doc.pdf.
                            String fileName = fileNameOnly(FileUtils.getFileName(getContext(), data.getData()));
                            String filePath = FileUtils.getDocumentPath(getContext(), mime, fileName);
                            File destination = new File(filePath);
                            // Copies the picked content into the cache under fileName, then to the
                            // document path, and sends that copy; any exception along the way
                            // shows the invalid file dialog.
                            FileUtils.copyFile(FileUtils.copyUriToCache(getActivity(), data.getData(), fileName), destination);
                            sendDocumentFile(destination.getPath());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle("Arquivo inválido")
                                    .setMessage("Somente documentos no formato PDF são suportados.")
                                    .setPositiveButton("Fechar",
                                                       new DialogInterface.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(DialogInterface dialog,
                                                                                  int which)
                                                           {
                                                               dialog.dismiss();
                                                           }
                                                       })
                                    .show();
                        }
                    }
                    else
                    {
                        dialog = new AlertDialog.Builder(getActivity())
                                .setTitle("Arquivo inválido")
                                .setMessage("Somente documentos no formato PDF são suportados.")
                                .setPositiveButton("Fechar",
                                                   new DialogInterface.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                              int which)
                                                       {
                                                           dialog.dismiss();
                                                       }
                                                   })
                                .show();
                    }
                }
            }
            else if (requestCode == 6)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    // A missing nick extra or a cancelled pick sends nothing.
                    String nick = null;
                    if (data.hasExtra("nick"))
                    {
                        nick = data.getStringExtra("nick");
                    }

                    if (nick != null)
                    {
                        sendContact(nick);
                    }
                }
            }
            else if (requestCode == 7)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    String nick = data.getStringExtra("nick");
                    boolean group = data.getBooleanExtra("IS_GROUP", false);
                    if (nick == null || nick.isEmpty())
                    {
                        return;
                    }

                    // Forwarding to a private chat stops here when private messages are
                    // restricted. The early return also skips the clearSelection call below.
                    if (!group && session.preferences.restrictPrivate)
                    {
                        return;
                    }

                    // Each selected message goes through ChatMessage.copy, is pointed at the
                    // chosen nick and group flag, and is queued by enqueueMessage, which sets
                    // sender, direction and status.
                    for (ChatMessage message : selectedMessages)
                    {
                        ChatMessage forwarded = ChatMessage.copy(message);
                        forwarded.isGroup = group;
                        forwarded.targetUser = nick;
                        enqueueMessage(forwarded);
                    }

                    // Opens the target conversation. If the host is not a BaseActivity2, the cast
                    // throws, and the exception is caught and printed.
                    try
                    {
                        ((BaseActivity2) getActivity()).openPrivateMessage(nick, group);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Runs for every result of request 7, including a cancel, so a forward attempt
                // that reaches this point ends with the selection cleared.
                clearSelection();
            }
            else if (requestCode == 8 && resultCode == Activity.RESULT_OK)
            {
                // The marketplace returns the product as JSON. If name, href, price or image is
                // missing, getString throws and nothing is sent.
                String json = data.getStringExtra("data");
                if (json != null)
                {
                    try
                    {
                        JSONObject product = new JSONObject(json);
                        sendProductMessage(product.getString("name"), product.getString("href"),
                                           product.getString("price"), product.getString("image"));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                // Request 1 needs data that carries a mime extra; without one the result is
                // dropped.
                if (data == null)
                {
                    return;
                }

                Uri uri = data.getData();
                String mime = data.getStringExtra("mime");
                if (mime == null)
                {
                    return;
                }

                if (mime.startsWith("image"))
                {
                    // Images go through FileUtils.resizeImage with 1280 by 1280 and the user name
                    // before sending. sendImageFile returns without sending when the returned path
                    // is null or empty.
                    sendImageFile(FileUtils.resizeImage(getContext(), uri.getPath(), 1280, 1280, userName, mime), mime);
                }
                else if (mime.startsWith("video"))
                {
                    handleVideoResult(data);
                }
                else
                {
                    dialog = new AlertDialog.Builder(getContext())
                            .setTitle(tv.ip.school.box.R.string.unsuported_video_format_title)
                            .setMessage(tv.ip.school.box.R.string.unsuported_video_format_msg)
                            .setPositiveButton(tv.ip.school.box.R.string.close,
                                               new DialogInterface.OnClickListener()
                                               {
                                                   @Override
                                                   public void onClick(DialogInterface dialog,
                                                                          int which)
                                                   {
                                                       dialog.dismiss();
                                                   }
                                               })
                            .show();
                }
            }
            else if (cameraImagePath != null)
            {
                // Request 2 lands here. The camera's temp file is resized as JPEG, the result is
                // queued, and the original capture is then deleted.
                sendImageFile(FileUtils.resizeImage(getContext(), cameraImagePath, 1280, 1280, userName, "image/jpeg"),
                              "image/jpeg");
                try
                {
                    new File(cameraImagePath).delete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFailed(String message)
    {
        Toast.makeText(getContext(), "Falhou", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets up state that outlives the view: it registers the input handler with the session and
     * builds the link detection task, the audio focus listener, the name colours, the slide
     * animations and the sticker receiver. The session listener and the receiver are released in
     * onDestroy, so the two methods must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = AppContext.instance;
        // chatCallbacks is added to the session here and removed in onDestroy. Reassigning it
        // between those calls would leave the first listener registered.
        chatCallbacks = new ChannelInputHandler(this, null);
        session.addListener(chatCallbacks);
        userName = session.getUserName();
        // Created here, before the view exists, because onItemSelected and the toolbar handlers
        // read it.
        selectedMessages = new ArrayList<>();

        // Detects links typed in the message input and requests their preview
        typingCheckTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (ChatDatabase.instance.isChatBlocked(chatId))
                {
                    return;
                }

                AppLog.log("OGLOG", "getTypingUr . . . . . . . . . . . . . . . . . . . ");
                Spannable text = messageInput.getText();
                // Existing URLSpans are removed first so each run rebuilds links from the current
                // text; otherwise edited or deleted links would keep stale spans.
                for (Object span : text.getSpans(0, text.length(), Object.class))
                {
                    if (span instanceof URLSpan)
                    {
                        text.removeSpan(span);
                    }
                }

                try
                {
                    Linkify.addLinks(text,
                                     Pattern.compile(
                                             "(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+",
                                             Pattern.CASE_INSENSITIVE), "");
                }
                catch (PatternSyntaxException e)
                {
                    e.printStackTrace();
                    // If the custom pattern fails to compile, the platform's web URL matcher is
                    // used instead.
                    Linkify.addLinks(text, Linkify.WEB_URLS);
                }

                URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
                // Text with no link clears the preview state and hides the panel.
                if (spans.length == 0)
                {
                    openGraphUrl = null;
                    openGraphVisible = false;
                    openGraphPanel.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < spans.length; i++)
                {
                    if (i == 0 && (openGraphUrl == null || !openGraphUrl.equalsIgnoreCase(spans[i].getURL())))
                    {
                        openGraphUrl = spans[i].getURL();
                        if (!openGraphUrl.toLowerCase().startsWith("http://")
                                && !openGraphUrl.toLowerCase().startsWith("https://"))
                        {
                            openGraphUrl = "http://" + openGraphUrl;
                        }

                        AppLog.log("OGLOG", "getTypingUr: " + openGraphUrl);
                        openGraphPanel.setVisibility(View.GONE);

                        // The prefixed URL must also match Patterns.WEB_URL before any request is
                        // made.
                        if (Patterns.WEB_URL.matcher(openGraphUrl).matches())
                        {
                            AppContext context = session;
                            String url = openGraphUrl;
                            if (url != null && !url.isEmpty() && url.toLowerCase().startsWith("http"))
                            {
                                // LinkPreviewFetcher is the OkHttp callback for the enqueued call,
                                // and lastOpenGraphUrl on the session records which URL was
                                // requested last.
                                LinkPreviewFetcher fetcher = new LinkPreviewFetcher(context, url);
                                context.lastOpenGraphUrl = url;
                                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                                builder.header("User-Agent",
                                          "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.95 Safari/537.36");
                                builder.header("Accept-Language", Locale.getDefault().getLanguage());
                                builder.url(url);
                                okhttp3.Request request = builder.build();
                                // The session holds one in-flight preview call. Cancelling the
                                // previous call leaves only the latest link's request running.
                                okhttp3.Call previousCall = context.openGraphCall;
                                if (previousCall != null)
                                {
                                    previousCall.cancel();
                                }
                                (context.openGraphCall = new okhttp3.OkHttpClient(new okhttp3.OkHttpClient.Builder()).newCall(request)).enqueue(fetcher);
                            }
                            else
                            {
                                List<ControllerListener> listeners = context.controllerListeners;
                                if (listeners != null && !listeners.isEmpty())
                                {
                                    for (ControllerListener listener : context.controllerListeners)
                                    {
                                        if (listener != null)
                                        {
                                            listener.onOpenGraphResult(null, null, null, null);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every link span, not just the first, is replaced by an UnderlinedUrlSpan
                    // over the same range. A span whose range is invalid is removed and not added
                    // back.
                    int spanStart = text.getSpanStart(spans[i]);
                    int spanEnd = text.getSpanEnd(spans[i]);
                    text.removeSpan(spans[i]);
                    spans[i] = new UnderlinedUrlSpan(spans[i].getURL());
                    if (spanStart >= 0 && spanEnd > spanStart)
                    {
                        text.setSpan(spans[i], spanStart, spanEnd, 0);
                    }
                }
            }
        };

        // Needs an attached activity. This audio manager is used both for playback routing and for
        // recording focus.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                AppLog.log("LOGAUDIOPLAYER2", "onAudioFocusChange: " + focusChange);
            }
        };

        // Colours for sender names, read in order by nextNameColor.
        nameColors = getResources().obtainTypedArray(tv.ip.school.box.R.array.chat_name_colors);
        nameColorMap = new ConcurrentHashMap<>();
        slideInAnimation = AnimationUtils.loadAnimation(getContext(), tv.ip.school.box.R.anim.slide_in_down);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), tv.ip.school.box.R.anim.slide_out_down);

        // Receives local broadcasts that carry EXTRA_PATH and sends that file as a sticker. A
        // missing path makes isEmpty throw, which is caught and printed.
        stickerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    String path = intent.getStringExtra("EXTRA_PATH");
                    intent.getStringExtra("EXTRA_MIME");
                    if (!path.isEmpty())
                    {
                        sendStickerFile(path);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };

        if (getContext() != null)
        {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(stickerReceiver, new IntentFilter("ACTION_SEND_STICKER"));
        }
    }

    /**
     * Stops an active recording and deletes its file. It is synchronized on the fragment like
     * stopRecord and the release branch of the record button, so a release and a cancel cannot
     * interleave. recordCancelled is still false when stopRecord runs, so the recorder is stopped
     * and released before the file is deleted.
     */
    public synchronized void cancelRecord()
    {
        AppLog.log("LOGAUDIORECORD", "cancelRecord");
        if (!isRecording)
        {
            return;
        }

        stopRecord();
        recordCancelled = true;
        try
        {
            new File(recordFilePath).delete();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Leaves selection mode. It hides the toolbar and the count, empties selectedMessages and
     * redraws so rows lose their checked state. The attached activity is cast to BaseActivity2 to
     * call onStopPlayback.
     */
    public void clearSelection()
    {
        selectionToolbar.setVisibility(View.GONE);
        if (getActivity() != null)
        {
            ((BaseActivity2) getActivity()).onStopPlayback();
        }
        hasSelection = false;
        selectedMessages.clear();
        messageAdapter.notifyDataSetChanged();
        toolTitle.setVisibility(View.GONE);
    }

    /**
     * Sets whether sending is enabled and refreshes the send state from the current input text.
     * Before the view exists the value is only stored and applied at the end of onCreateView.
     * While a reply is in progress calls are ignored, which is why the reply handlers set or clear
     * replying around their own setOpen calls. Passing the current value does nothing.
     */
    public void setOpen(boolean open)
    {
        if (!viewCreated)
        {
            pendingSendEnabled = open;
            return;
        }

        if (sendEnabled == open)
        {
            return;
        }

        if (replying)
        {
            return;
        }

        sendEnabled = open;
        updateSendState(messageInput.getText().length() > 0);
    }

    /**
     * Inflates the chat layout and wires every control. It ends by clearing the messages list,
     * marking the view as created, applying any stored setOpen value and setting the send state
     * for the empty input. Because messages is cleared here, a recreated view starts with an empty
     * list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState)
    {
        View root = inflater.inflate(tv.ip.school.box.R.layout.fragment_chat, container, false);
        chatListView = root.findViewById(tv.ip.school.box.R.id.chat_list_view);
        swipeRefresh = root.findViewById(tv.ip.school.box.R.id.swipeContainer);
        // Pull to refresh is switched off and has no listener, so the container only hosts the
        // list.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(null);

        // Stacking from the bottom with normal transcript mode keeps the list on the newest row
        // when items are added while it is already scrolled to the end.
        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        chatListView.setStackFromBottom(true);

        messageInput = root.findViewById(tv.ip.school.box.R.id.chat_edit_text_message);
        // Multi-line text with sentence capitalisation and auto-correct. Enter still sends through
        // the key listener below.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT
                                          | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                          | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                                          | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                                          | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event)
            {
                // Acts on a key event that is not ACTION_DOWN, such as the release, of Enter,
                // numpad Enter or D-pad centre. With Shift held a newline is appended; otherwise
                // the text is sent. Returning false lets the key continue to the view.
                if (event.getAction() != KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
                {
                    if (event.isShiftPressed())
                    {
                        messageInput.getText().append("\n");
                    }
                    else
                    {
                        sendTextMessage();
                    }
                }

                return false;
            }
        });

        sendButton = root.findViewById(tv.ip.school.box.R.id.chat_btn_send);
        sendButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (inputEnabled)
                {
                    sendTextMessage();
                }
            }
        });

        takePhotoButton = root.findViewById(tv.ip.school.box.R.id.chat_btn_take_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (inputEnabled)
                {
                    requestPermissions(cameraPermission, Manifest.permission.CAMERA,
                                       Manifest.permission.READ_EXTERNAL_STORAGE,
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
        });

        attachFileButton = root.findViewById(tv.ip.school.box.R.id.chat_btn_attach_file);
        attachFileButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showAttachMenu();
            }
        });

        final ImageButton cameraButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_camera);
        final ImageButton videoCameraButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_video_camera);
        final ImageButton galleryButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_gallery);
        final ImageButton locationButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_location);
        final ImageButton audioButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_audio);
        final ImageButton fileButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_file);
        final ImageButton contactButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_contact);
        recordButton = root.findViewById(tv.ip.school.box.R.id.chat_btn_record);
        closeAttachButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_close);
        proposalButton = root.findViewById(tv.ip.school.box.R.id.btn_attach_proposal);
        proposalLabel = root.findViewById(tv.ip.school.box.R.id.label_btn_attach_proposal);

        recordView = root.findViewById(tv.ip.school.box.R.id.chat_btn_record_view);
        recordSlideView = root.findViewById(tv.ip.school.box.R.id.chat_btn_record_slide_view);
        recordCancelInfo = root.findViewById(tv.ip.school.box.R.id.chat_btn_record_cancel_info);
        recordTimeText = root.findViewById(tv.ip.school.box.R.id.txt_record_time);

        scrollBottomButton = root.findViewById(tv.ip.school.box.R.id.btn_scroll_bottom);
        scrollBottomButton.hide(false);
        scrollBottomButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                scrollToBottom();

                chatListView.smoothScrollBy(0, 0);
            }
        });

        deleteButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_delete);
        shareButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_share);
        copyButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_copy);
        forwardButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_forward);
        infoButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_info);
        admButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_adm_functions);
        replyButton = root.findViewById(tv.ip.school.box.R.id.btn_tool_reply);
        topDateHeader = root.findViewById(tv.ip.school.box.R.id.top_date_header);

        // Asks for confirmation with singular or plural wording; for example, 3 selected messages
        // give the plural text with 3 filled in.
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String msg;
                String title;

                if (selectedMessages.size() > 1)
                {
                    msg = String.format("Deseja realmente excluir as %d mensagens selecionadas?",
                                        selectedMessages.size());
                    title = "Excluir mensagens";
                }
                else
                {
                    msg = "Deseja realmente excluir a mensagem selecionada?";
                    title = "Excluir mensagem";
                }

                dialog = new AlertDialog.Builder(
                        getActivity()).setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(tv.ip.school.box.R.string.delete,
                                           new DialogInterface.OnClickListener()
                                           {

                                               @Override
                                               public void onClick(DialogInterface dialog,
                                                                      int which)
                                               {
                                                   // A local media file is removed only for a message
                                                   // that is outgoing or marked downloaded and only for
                                                   // the listed media kinds. The database row is
                                                   // deleted by sequence for every selected message.
                                                   for (ChatMessage message : selectedMessages)
                                                   {
                                                       if (message.isOutgoing() || message.mediaDownloaded)
                                                       {
                                                           int ordinal = NotificationMediaType
                                                                   .fromCode(message.mediaType).ordinal();
                                                           if (ordinal == 1 || ordinal == 2 || ordinal == 3
                                                                   || ordinal == 5 || ordinal == 13)
                                                           {
                                                               ChatMediaUtils.deleteMediaFile(getActivity(), message.mediaUri);
                                                           }
                                                       }
                                                       ChatDatabase.instance.deletePrivateMessage(message.sequence);
                                                   }

                                                   AppContext session = BaseChatFragment.this.session;
                                                   String chatId = BaseChatFragment.this.chatId;
                                                   List<ChatMessage> selected = selectedMessages;
                                                   try
                                                   {
                                                       // The web chat controller gets a new list built from
                                                       // the selection because clearSelection below empties
                                                       // selectedMessages. Any exception there is ignored
                                                       // so the local cleanup still finishes.
                                                       if (session.webChatController != null)
                                                       {
                                                           session.webChatController.deletePrivateMessages(chatId,
                                                                                              new ArrayList<>(selected),
                                                                                              false);
                                                       }
                                                   }
                                                   catch (Exception e)
                                                   {
                                                   }

                                                   // The list refresh and selection reset run only
                                                   // after every delete has been issued.
                                                   refreshMessages(false, true);
                                                   clearSelection();
                                                   dialog.dismiss();
                                               }
                                           })
                        .setNegativeButton(tv.ip.school.box.R.string.cancel,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog,
                                                                      int which)
                                               {
                                                   dialog.dismiss();
                                               }
                                           })
                        .show();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sharing needs read access to storage. Without it the permission is requested and
                // the selection stays active.
                if (Permission.hasPermission(getContext(),
                                             Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    // Only a single selected item can be shared. With more than one nothing is
                    // sent and the selection is cleared.
                    if (selectedMessages.size() == 1)
                    {
                        ChatMessage message = selectedMessages.get(0);
                        if (message.isOutgoing() || message.mediaDownloaded)
                        {
                            if (getContext() != null)
                            {
                                Uri fileUri = FileProvider
                                        .getUriForFile(getContext(),
                                                             "tv.ip.school.box.fileprovider",
                                                             new File(message.mediaUri));
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType(
                                        FileUtils.getMimeType(getContext(), Uri.parse("file://"
                                                                                + message.mediaUri)));
                                share.putExtra(Intent.EXTRA_STREAM, fileUri);
                                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(share, "Compartilhar"));
                            }
                        }
                        else
                        {
                            dialog = new AlertDialog.Builder(
                                    getActivity()).setTitle("Download necessário")
                                    .setMessage(
                                            "É necessário efetuar o download deste item antes de compartilhar.")
                                    .setPositiveButton("Ok",
                                                       new DialogInterface.OnClickListener()
                                                       {
                                                           @Override
                                                           public void onClick(DialogInterface dialog,
                                                                                  int which)
                                                           {
                                                               dialog.dismiss();
                                                           }
                                                       })
                                    .show();
                        }
                    }

                    clearSelection();
                }
                else
                {
                    requestPermissions(new PermissionListener()
                    {
                        @Override
                        public void onPermissionDenied(ArrayList<String> deniedPermissions)
                        {
                        }

                        @Override
                        public void onPermissionGranted()
                        {
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        });

        this.replyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reply applies only when exactly one message is selected; the selection is
                // cleared in every case.
                if (selectedMessages.size() == 1)
                {
                    String caption = selectedMessages.get(0).message;

                    // Drops the quoted block of a previous reply
                    if (caption.startsWith(String
                                                   .valueOf((char) 2)))
                    {
                        caption = caption.substring(caption.indexOf("]" + String
                                .valueOf((char) 2)) + 1);
                    }

                    // Example: a 70-character caption keeps its first 50 characters, trimmed,
                    // followed by an ellipsis; a 30-character caption is used whole.
                    int limit = 50;
                    String summary = caption
                            .substring(0, Math.min(caption.length(), limit))
                            .trim();
                    replyText = summary
                            .concat(caption.length() > limit ? "…" : "");
                    replyAuthor = selectedMessages.get(0).sender;

                    replyMessageText.setText(replyText);
                    replyNickText.setText(replyAuthor);

                    replyPanel.setVisibility(View.VISIBLE);

                    // sendEnabled is saved before setOpen(false), and replying is set only
                    // afterwards, because setOpen ignores calls while replying is true.
                    replyRestoreEnabled = sendEnabled;
                    setOpen(false);
                    showKeyboard();

                    replying = true;
                }

                clearSelection();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ClipboardManager clipboard = (ClipboardManager) getActivity()
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                String clipVal = "";
                // Builds one line per selected message as sender, colon and text, joined by CRLF.
                // selectedMessages is sorted by timestamp, so lines come out oldest first; the
                // trailing CRLF is then cut off.
                for (ChatMessage message : selectedMessages)
                {
                    clipVal = clipVal.concat(message.sender).concat(": ")
                            .concat(message.message).concat("\r\n");
                }

                if (clipVal.endsWith("\r\n"))
                {
                    clipVal = clipVal.substring(0, clipVal.length() - 2);
                }

                ClipData clip = ClipData
                        .newPlainText(getActivity().getString(tv.ip.school.box.R.string.app_name),
                                                                 clipVal);
                clipboard.setPrimaryClip(clip);

                clearSelection();
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the delivery status for one message, using its target user as the group id
                // and its sequence. With several messages selected it only clears the selection.
                if (selectedMessages.size() == 1)
                {
                    ChatMessage message = selectedMessages.get(0);
                    Intent messageStatusIntent = new Intent(getContext(),
                                                            MyGroupMessageStatusActivity.class);
                    messageStatusIntent.putExtra("groupid", message.targetUser);
                    messageStatusIntent.putExtra("seq", message.sequence);
                    startActivity(messageStatusIntent);
                }

                clearSelection();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Forwarding is blocked when any selected message is an incoming media item of
                // type 1, 2, 3, 5 or 13 that is not marked downloaded; a download notice is shown
                // instead.
                if (selectedMessages.size() > 0)
                {
                    boolean allLocal = true;

                    for (ChatMessage message : selectedMessages)
                    {
                        int type = message.mediaType;
                        if ((type == 1 || type == 2 || type == 3 || type == 5 || type == 13)
                                && !message.isOutgoing() && !message.mediaDownloaded)
                        {
                            allLocal = false;
                            break;
                        }
                    }

                    if (allLocal)
                    {
                        Intent userListIntent = new Intent(getActivity(),
                                                           MyUserListActivity.class);
                        // The user list opens in chooser mode with EXTRA_TYPE 5. The pick comes
                        // back through request code 7, where the selected messages are queued to
                        // the chosen target.
                        userListIntent.putExtra("EXTRA_TYPE", 5);
                        userListIntent.putExtra("ACTION_CHOSE", true);

                        startActivityForResult(userListIntent, 7, null);
                    }
                    else
                    {
                        dialog = new AlertDialog.Builder(
                                getActivity()).setTitle("Download necessário")
                                .setMessage(
                                        "É necessário efetuar o download deste item antes de compartilhar.")
                                .setPositiveButton("Ok",
                                                   new DialogInterface.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                              int which)
                                                       {
                                                           dialog.dismiss();
                                                       }
                                                   })
                                .show();
                    }
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (inputEnabled)
                {
                    requestPermissions(cameraPermission, Manifest.permission.CAMERA,
                                       Manifest.permission.READ_EXTERNAL_STORAGE,
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                // The attachment panel closes whether or not input is enabled.
                hideAttachments();
            }
        });

        videoCameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (inputEnabled)
                {
                    // Video capture also records sound, so RECORD_AUDIO is requested together with
                    // the camera and storage permissions.
                    requestPermissions(videoPermission, Manifest.permission.CAMERA,
                                       Manifest.permission.RECORD_AUDIO,
                                       Manifest.permission.READ_EXTERNAL_STORAGE,
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                hideAttachments();
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideAttachments();
                if (!inputEnabled)
                {
                    return;
                }

                requestPermissions(audioPickPermission, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });

        fileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideAttachments();
                if (!inputEnabled)
                {
                    return;
                }

                // attachSource must be set before pickMedia because filePermission chooses the
                // picker from it.
                attachSource = AttachSource.FILE;
                pickMedia();
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (inputEnabled)
                {
                    Intent userListIntent = new Intent(getContext(),
                                                       MyUserListActivity.class);
                    userListIntent.putExtra("ACTION_CHOSE", true);
                    // Request code 6 returns the chosen user's nick, which onActivityResult sends
                    // as a contact message.
                    userListIntent.putExtra("EXTRA_TYPE", 1);

                    startActivityForResult(userListIntent, 6, null);
                }

                hideAttachments();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideAttachments();
                if (!inputEnabled)
                {
                    return;
                }

                final String[] items = new String[]{"Selecionar imagem", "Selecionar vídeo"};

                // Any open dialog is dismissed first, since the dialog field holds only one dialog
                // at a time.
                if (dialog != null)
                {
                    dialog.dismiss();
                }

                dialog = new AlertDialog.Builder(
                        getActivity()).setItems(items, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both choices use the MEDIA source and differ only in the mime type
                        // handed to the picker.
                        AttachSource which1 = AttachSource.MEDIA;
                        switch (which)
                        {
                            case 0:
                                attachSource = which1;
                                BaseChatFragment.this.mimeType = "image/jpeg";
                                pickMedia();
                                dialog.dismiss();
                                break;
                            case 1:
                                attachSource = which1;
                                BaseChatFragment.this.mimeType = "video/mp4";
                                pickMedia();
                                dialog.dismiss();
                                break;
                        }
                    }
                }).show();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        closeAttachButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideAttachments();
            }
        });

        // Press-and-hold voice recording. Pressing schedules startRecord after 600 ms, releasing
        // sends or discards, and dragging left moves the slide view and cancels past a threshold.
        // Every event is consumed except a first press that lacks permissions.
        recordButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Without microphone or storage permission the press only triggers the
                    // permission request and returns false. A listener that returns false on
                    // ACTION_DOWN does not receive the rest of that gesture.
                    if (!Permission.hasPermission(getContext(),
                                                  Manifest.permission.RECORD_AUDIO)
                            || !Permission.hasPermission(getContext(),
                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        requestPermissions(recordPermission,
                                           Manifest.permission.RECORD_AUDIO,
                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        return false;
                    }
                }

                // Disabled input swallows the touch without recording.
                if (!inputEnabled)
                {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchStartX = event.getRawX();
                    // Playback of any audio message stops before a recording can begin.
                    stopMediaPlayer(false);
                    recordHandler
                            .postDelayed(recordLongPressTask, 600);

                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                                   AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    // The host is told about the start only when it is a BaseActivity, and it is
                    // then cast to ChatScreenContract.
                    if (getActivity() instanceof BaseActivity)
                    {
                        ChatScreenContract chat = (ChatScreenContract) getActivity();
                        chat.onRecordStart();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP)
                {
                    touchStartX = 0;
                    recordHandler
                            .removeCallbacks(recordLongPressTask);

                    // Locks the same monitor as the synchronized stopRecord and cancelRecord, so
                    // these isRecording checks cannot interleave with them.
                    synchronized (BaseChatFragment.this)
                    {
                        AppLog.log("LOGAUDIORECORD", "sendRecord");
                        // There are three outcomes. If the button is released before the long
                        // press fired, nothing was recorded and the audio state is reset. If it
                        // was held for under a second, the recording is discarded. Otherwise the
                        // file is finalised and sent as a recorded voice note.
                        if (!isRecording)
                        {
                            audioManager.abandonAudioFocus(audioFocusListener);
                            session.resetAudio();
                        }
                        else if (AppContext.instance.getServerTime() - recordStartTime < 1000L)
                        {
                            // Too short to be sent
                            cancelRecord();
                        }
                        else
                        {
                            stopRecord();
                            sendLocalFile(recordFilePath, true);
                        }
                    }

                    if (getActivity() instanceof BaseActivity)
                    {
                        ChatScreenContract chat = (ChatScreenContract) getActivity();
                        chat.onRecordEnd();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if (isRecording)
                    {
                        float eventX = event.getRawX();
                        // Only leftward movement counts; a drag to the right clamps dx to 0.
                        float dx = touchStartX - eventX;
                        if (dx < 0) dx = 0;

                        Display display = getActivity().getWindowManager()
                                .getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        // Example: a 1080 px wide display at density 3 is 360 dp wide, so the
                        // threshold is 360 - 240 = 120 dp. The recording cancels once the finger
                        // has moved more than 360 px to the left.
                        DisplayMetrics metrics = getResources()
                                .getDisplayMetrics();
                        // Sliding far enough to the left cancels the recording
                        if (dx / metrics.density > ((int) (size.x
                                / metrics.density) - 240))
                        {
                            touchStartX = 0;
                            cancelRecord();
                            return true;
                        }

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordSlideView
                                .getLayoutParams();
                        // The slide view follows the finger through its right margin in pixels;
                        // stopRecord resets the margin to 0.
                        params.rightMargin = (int) dx;
                        recordSlideView.setLayoutParams(params);

                    }
                }

                // The button also gets the event itself, and returning true keeps the rest of the
                // gesture coming to this listener.
                v.onTouchEvent(event);
                return true;
            }
        });

        sendMessagePanel = root.findViewById(tv.ip.school.box.R.id.send_message_panel);

        selectionToolbar = root.findViewById(tv.ip.school.box.R.id.chat_toolbar);
        ImageButton backButton = (ImageButton) root
                .findViewById(tv.ip.school.box.R.id.btn_tool_back);
        toolTitle = (TextView) root.findViewById(tv.ip.school.box.R.id.txt_tool_title);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearSelection();
            }
        });

        attachmentsPanel = root.findViewById(tv.ip.school.box.R.id.attachments_panel);
        // Tapping the panel itself, outside its buttons, closes it.
        attachmentsPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideAttachments();
            }
        });

        inputChoseView = root.findViewById(tv.ip.school.box.R.id.input_chose_view);

        openGraphPanel = root.findViewById(tv.ip.school.box.R.id.open_graph_panel);
        openGraphTitle = root.findViewById(tv.ip.school.box.R.id.og_title);
        openGraphLink = root.findViewById(tv.ip.school.box.R.id.og_link);
        openGraphImage = root.findViewById(tv.ip.school.box.R.id.og_image);
        closeOpenGraphButton = root.findViewById(tv.ip.school.box.R.id.btn_close_open_graph_view);

        // Dismissing the preview clears openGraphUrl, so the next typing pause requests the same
        // link again if it is still in the text.
        closeOpenGraphButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openGraphPanel.setVisibility(View.GONE);
                openGraphUrl = null;
                openGraphVisible = false;
            }
        });

        replyPanel = root.findViewById(tv.ip.school.box.R.id.reply_message_panel);
        replyNickText = root.findViewById(tv.ip.school.box.R.id.reply_nick);
        replyMessageText = root.findViewById(tv.ip.school.box.R.id.reply_message);
        closeReplyButton = root.findViewById(tv.ip.school.box.R.id.btn_close_reply_view);

        // replying is cleared before setOpen so that the saved send state is actually applied.
        closeReplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                replyPanel.setVisibility(View.GONE);
                replying = false;
                replyText = "";
                replyAuthor = "";
                setOpen(replyRestoreEnabled);
            }
        });

        if (messageInput != null)
        {
            messageInput.setEnabled(inputEnabled);
            messageInput.setClickable(inputEnabled);
            messageInput.requestFocus();
            messageInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Non-empty text enables sending, sends a typing notice and restarts the
                    // one-second link check. Emptying the field only disables sending and leaves
                    // any pending link check to run.
                    if (s.length() > 0)
                    {
                        updateSendState(true);
                        notifyTyping();
                        uiHandler.removeCallbacks(typingCheckTask);
                        uiHandler.postDelayed(typingCheckTask, 1000);
                    }
                    else
                    {
                        updateSendState(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
            });
        }

        limitedMessagesView = root.findViewById(tv.ip.school.box.R.id.limited_messages_view);
        limitedMessagesButton = root.findViewById(tv.ip.school.box.R.id.limited_messages_btn);

        limitedMessagesView.setVisibility(View.GONE);
        if (sendButton != null)
        {
            sendButton.setEnabled(inputEnabled);
            sendButton.setClickable(inputEnabled);
        }

        // Keeps the keyboard hidden on entry and resizes the window when it opens, so the input
        // bar stays above it.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        messages.clear();

        viewCreated = true;
        // Applies a setOpen value that arrived before the view. updateSendState(false) follows
        // because the input is empty at this point.
        if (pendingSendEnabled != null)
        {
            setOpen(pendingSendEnabled);
        }

        updateSendState(false);
        return root;
    }

    /**
     * Hides the soft keyboard using the input field's window token. It does nothing when the
     * activity is gone or finishing, and failures are printed.
     */
    public void hideKeyboard()
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        try
        {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the current audio message and undoes what playback set up: the screen-on flag, audio
     * focus (released only for a BaseActivity host) and the saved audioMode. The proximity sensor
     * is left registered while Bluetooth A2DP audio is on. Both onItemStopped and
     * onProximityChanged call this to pause.
     */
    @Override
    public void onItemPrepared(ChatMessage item, ChatMessage.MessageViewHolder holder)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        AppLog.log("LOGAUDIOPLAYER2", "pauseMediaPlayer");

        if (playingHolder != null && playingHolder.separatorView != null)
        {
            playingHolder.separatorView.setKeepScreenOn(false);
        }

        if (audioPlayer != null)
        {
            audioPlayer.pause();
        }

        try
        {
            if (getActivity() instanceof BaseActivity)
            {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        audioManager.setMode(audioMode);

        if (!audioManager.isBluetoothA2dpOn())
        {
            try
            {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName()))
                {
                    ((MyPrivateMessageActivity) getActivity())
                            .unregisterProximitySensor();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the result's mime extra and copies the picked video into the app's video directory.
     * On Lollipop and later it hands the copy to VideoCompressTask, and onFinished then sends the
     * compressed file. On older versions the copy is sent directly.
     */
    public void handleVideoResult(Intent resultData)
    {
        String mime = resultData.getStringExtra("mime");
        // A missing mime, or one that does not start with video/, shows the unsupported format
        // dialog and stops.
        if (mime == null || !mime.startsWith("video/"))
        {
            if (getActivity() == null || getActivity().isFinishing())
            {
                return;
            }

            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(tv.ip.school.box.R.string.unsuported_video_format_title)
                    .setMessage(tv.ip.school.box.R.string.unsuported_video_format_msg)
                    .setPositiveButton(tv.ip.school.box.R.string.close,
                                       new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialog,
                                                                  int which)
                                           {
                                               dialog.dismiss();
                                           }
                                       })
                    .show();
            return;
        }

        if (resultData.getData() == null)
        {
            return;
        }
        Context context = getContext();
        if (context == null)
        {
            return;
        }

        final Uri uri = resultData.getData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            Cursor cursor = getContext().getContentResolver()
                    .query(uri, null, null, null, null, null);
            if (cursor == null) return;
            if (cursor.moveToFirst())
            {
                // Get the file's display name and size
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // The provider's display name is reduced to its last path component; an empty
                // result falls back to a fixed Portuguese label.
                String displayName = fileNameOnly(cursor.getString(nameIndex));
                if (displayName == null || displayName.isEmpty())
                {
                    displayName = "arquivo selecionado";
                }

                if (AppContext.debugEnabled)
                {
                    Log.i("BaseChatFrag", "Display Name: " + displayName);
                }

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                String size = null;
                // The size is read only for the log line; a null column logs Unknown.
                if (!cursor.isNull(sizeIndex))
                {
                    size = cursor.getString(sizeIndex);
                }
                else
                {
                    size = "Unknown";
                }

                Log.i("BaseChatFrag", "Size: " + size);

                // The display name without its .mp4 suffix, passed to VideoCompressTask together
                // with the video directory.
                String justname = displayName.replace(".mp4", "");

                String destinationFilePath = FileUtils
                        .getVideoDirectory(getContext());
                File selectedFile = FileUtils
                        .copyToDirectory(displayName, getContext(), uri,
                               destinationFilePath);

                new VideoCompressTask(getActivity(), this, selectedFile, destinationFilePath, justname, 900000,
                                      800).execute();
            }
            // The cursor is closed whether or not a row was found; with no row nothing is
            // compressed or sent.
            cursor.close();
        }
        else
        {
            String fileName = fileNameOnly(FileUtils.getFileName(getContext(),
                                                                         uri));
            String destinationFilePath = FileUtils
                    .getVideoDirectory(getContext());
            File selectedFile = FileUtils
                    .copyToDirectory(fileName, getContext(), uri,
                           destinationFilePath);
            sendVideoFile(selectedFile.getPath(), mime);
        }
    }

    /**
     * Starts playback of an audio message, or pauses it when the same message is already playing.
     * Starting saves the current audio mode for later restore, routes audio by earpiece mode,
     * stops and drops any previous player, and builds a new AudioPlayer bound to the row's seek
     * bar, retry button and duration text.
     */
    @Override
    public void onItemStopped(ChatMessage item, ChatMessage.MessageViewHolder holder)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        AppLog.log("LOGAUDIOPLAYER2", "startMediaPlayer");

        // Tapping the message that is already playing pauses it
        if (playingMessage != null && playingMessage.sequence == item.sequence
                && audioPlayer != null && audioPlayer.isPlaying())
        {
            onItemPrepared(item, holder);
        }
        else
        {
            playingMessage = (item);
            playingHolder = (holder);

            if (holder != null && holder.separatorView != null)
            {
                holder.separatorView.setKeepScreenOn(true);
            }

            // Read before setMode below, so audioMode holds the mode to return to when playback
            // pauses or stops.
            audioMode = session.audioController.audioManager.getMode();
            if (session.isEarpieceMode())
            {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager
                        .requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
                                           AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            else
            {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager
                        .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                           AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            if (audioPlayer != null)
            {
                audioPlayer.stop();
                audioPlayer = null;

                if (!session.audioController.isConnected())
                {
                    try
                    {
                        if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName()))
                        {
                            ((MyPrivateMessageActivity) getActivity())
                                    .unregisterProximitySensor();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // The new player's stream matches the mode just set: voice call for the earpiece,
            // music otherwise. holder must not be null here because its views are passed to the
            // player.
            int type = session.isEarpieceMode() ? AudioManager.STREAM_VOICE_CALL
                                                : AudioManager.STREAM_MUSIC;
            audioPlayer = new AudioPlayer(getActivity(), this, type,
                                                         item, holder.seekBar,
                                                         holder.retryButton, holder.durationText);

            if (!session.audioController.isConnected())
            {
                try
                {
                    if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName()))
                    {
                        ((MyPrivateMessageActivity) getActivity())
                                .registerProximitySensor();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns colours in array order and wraps around. With three colours, successive calls use
     * indices 0, 1, 2, 0. An undefined entry yields the default 0.
     */
    public int nextNameColor()
    {
        int color = nameColors.getColor(colorIndex, 0);
        colorIndex++;

        if (colorIndex >= nameColors.length()) colorIndex = 0;
        return color;
    }

    public void hideAttachments()
    {
        attachmentsPanel.setVisibility(View.GONE);
    }

    /**
     * Keeps only the last path component of a name so directory parts are dropped before it is
     * joined to a local path. a/b/c.pdf becomes c.pdf, . and .. become an empty string, and null
     * stays null.
     */
    private static String fileNameOnly(String name)
    {
        if (name == null)
        {
            return null;
        }

        String base = new File(name).getName();
        if (base.equals(".") || base.equals(".."))
        {
            return "";
        }
        return base;
    }

    /**
     * Undoes the registrations made in onCreate. stopMediaPlayer(true) stops playback even though
     * the activity may already be finishing.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        session.removeListener(chatCallbacks);
        stopMediaPlayer(true);

        if (getContext() != null)
        {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(stickerReceiver);
        }
    }

    /**
     * Applies a fetched preview to the panel, and drops the result when the input no longer
     * contains the URL. A temporary type-8 message is serialised to measure its JSON size in
     * bytes, which defaults to 350 if serialising throws.
     */
    public void onOpenGraphParsed(String url, String title, String description, String image)
    {
        String message = messageInput.getText().toString();
        if (url == null || !message.contains(url))
        {
            openGraphPanel.setVisibility(View.GONE);
            openGraphVisible = false;
            openGraphUrl = null;
            openGraphTitleValue = null;
            openGraphDescription = null;
            openGraphImageUrl = null;
            return;
        }

        ChatMessage message1 = new ChatMessage();
        message1.timestamp = AppContext.instance.getServerTime();
        message1.direction = 1;
        message1.message = message;
        message1.thumbUri = image;
        message1.optionalText1 = title;
        message1.optionalText2 = description;
        message1.optionalText3 = url;
        message1.optionalText4 = openGraphUrl;
        message1.mediaType = 8;

        int size = 350;

        try
        {
            String json = message1.getText();
            AppLog.log("OGLOG",
                           "onOpenGraphParsed: toIrmMessage: " + json);
            size = json.getBytes().length;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        AppLog.log("OGLOG", "onOpenGraphParsed: size: " + size);

        // && binds tighter than ||, so the panel hides when no link is pending, when the title is
        // missing, or in a channel when the size is 350 bytes or more. A 400-byte preview is
        // hidden in a channel but shown in any other chat.
        if (openGraphUrl == null
                || title == null
                || size >= 350
                && restrictedChat)
        {
            openGraphPanel.setVisibility(View.GONE);
            openGraphVisible = false;
            openGraphUrl = null;
            openGraphTitleValue = null;
            openGraphDescription = null;
            openGraphImageUrl = null;
            return;
        }

        openGraphVisible = true;
        openGraphTitleValue = title;
        openGraphDescription = description;
        openGraphImageUrl = image;

        openGraphPanel.setVisibility(View.VISIBLE);

        // An image that fails to load hides the image view and clears openGraphImageUrl, so the
        // sent message then carries no thumbnail.
        if (image != null)
        {
            openGraphImage.setVisibility(View.VISIBLE);
            AppImageView.ImageLoadListener listener;

            listener = new AppImageView.ImageLoadListener()
            {
                @Override
                public void onFailure()
                {

                    AppLog.logError("OGLOG", "load OG image onFailure");
                    openGraphImage.setVisibility(View.GONE);
                    openGraphImageUrl = null;
                }
            };

            openGraphImage.loadImage(image, listener);
        }
        else
        {
            openGraphImage.setVisibility(View.GONE);
        }

        openGraphTitle.setText(title);
        openGraphLink.setText(url);
        // The link text is captured as displayed and later becomes optionalText3 of the sent
        // preview message.
        openGraphLinkText = openGraphLink.getText().toString();
    }

    /**
     * Switches a playing audio message between speaker and earpiece by rebuilding the AudioPlayer
     * on the new stream and seeking it to the position read from the old one. Nothing happens
     * without a playing player or an audio manager.
     */
    public void onProximityChanged(boolean silence)
    {
        if (audioPlayer == null || !audioPlayer.isPlaying() || audioManager == null)
        {
            return;
        }

        Log.i("AUDIOPROXIMITYLOG", "onProximityChange: near: " + silence);

        // When silence is false and earpiece mode is off, playback moves to the music stream on
        // the speaker and is then paused through onItemPrepared. In every other case it continues
        // on the voice-call stream with the speaker off.
        if (!silence && !session.isEarpieceMode())
        {
            // The position stays 0 when the old player has no media player or reading it throws,
            // so the rebuilt player starts from the beginning.
            int position = 0;
            if (audioPlayer.player != null)
            {
                try
                {
                    position = audioPlayer.player
                            .getCurrentPosition();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager
                    .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            audioPlayer.stop();
            audioPlayer = new AudioPlayer(getActivity(), this, AudioManager.STREAM_MUSIC,
                                                         playingMessage, playingHolder.seekBar,
                                                         playingHolder.retryButton, playingHolder.durationText);
            audioManager.setSpeakerphoneOn(true);
            audioPlayer.seekTo(position);

            onItemPrepared(playingMessage, playingHolder);
        }
        else
        {
            int position = 0;
            if (audioPlayer.player != null)
            {
                try
                {
                    position = audioPlayer.player
                            .getCurrentPosition();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager
                    .requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            audioPlayer.stop();
            audioPlayer = new AudioPlayer(getActivity(), this, AudioManager.STREAM_VOICE_CALL,
                                                         playingMessage, playingHolder.seekBar,
                                                         playingHolder.retryButton, playingHolder.durationText);

            audioManager.setSpeakerphoneOn(false);
            audioPlayer.seekTo(position);
        }
    }

    /**
     * Handles a tapped link. A link starting with one of the three share-link prefixes opens a
     * channel in the app; anything else, including a link whose parsing throws, opens
     * MyWebViewActivity.
     */
    @Override
    public void onTitleChanged(String title)
    {
        try
        {
            if (title.startsWith(getString(tv.ip.school.box.R.string.share_transmission_link))
                    || title.startsWith(
                    getString(tv.ip.school.box.R.string.share_call_link))
                    || title.startsWith(
                    getString(tv.ip.school.box.R.string.share_videocall_link)))
            {
                String password = "";
                Uri shared = Uri.parse(title);
                List<String> pathSegments = shared.getPathSegments();
                String channelName = "";

                // With four path segments, the third is the channel name and the fourth is saved
                // to shared preferences as last_password. With three segments only the channel
                // name is taken. Any other count opens with an empty channel name.
                if (pathSegments.size() == 4)
                {
                    channelName = pathSegments.get(2);
                    password = pathSegments.get(3);
                    if (getActivity() != null)
                    {
                        Context context = getActivity();
                        SharedPreferences prefs = context.getSharedPreferences(
                                "MyIPTVPrefsFile", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("last_password", password);

                        editor.apply();
                    }
                } else if (pathSegments.size() == 3)
                {
                    channelName = pathSegments.get(2);
                }

                // A /s/call path marks the session for a call link and anything else for a chat
                // link; the two flags are always set to opposite values.
                if (shared.toString().contains("/s/call")) {
                    AppContext.instance.chatLink = false;
                    AppContext.instance.callLink = true;
                } else {
                    AppContext.instance.chatLink = true;
                    AppContext.instance.callLink = false;
                }


                ((BaseActivity2) getActivity()).openChannel(channelName);
                return;
            }
        }

        catch (Exception e)
        {
        }

        Intent webViewIntent = new Intent(getContext(), MyWebViewActivity.class);
        webViewIntent.putExtra("HREF", title);
        webViewIntent.putExtra("ENABLE_CHAT", false);
        webViewIntent.putExtra("ENABLE_INVITE", false);
        webViewIntent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
        startActivity(webViewIntent);
    }

    /**
     * Focuses the input and asks the input method to show the keyboard; failures are printed and
     * ignored.
     */
    public void showKeyboard()
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        try
        {
            messageInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(messageInput, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Checks the given permissions through the permission helper, with texts from resources and a
     * settings shortcut, and reports the outcome to the listener. Unlike the platform
     * requestPermissions it takes the listener first and no request code.
     */
    public void requestPermissions(PermissionListener listener, String... permissions)
    {
        new Permission(getContext())
                .setPermissionListener(listener).setPermissions(permissions)
                .setGotoSettingButton(true)
                .setDeniedMessage(getContext().getResources()
                                          .getString(tv.ip.school.box.R.string.permission_denied))
                .setRationaleConfirmText(getContext().getResources()
                                                 .getString(tv.ip.school.box.R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(getContext().getResources()
                                                  .getString(tv.ip.school.box.R.string.permission_close_button_text))
                .setSettingMsgButton(getContext().getResources()
                                             .getString(tv.ip.school.box.R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class).check();
    }

    /**
     * Requires storage read and write; filePermission then opens the picker chosen by
     * attachSource.
     */
    public void pickMedia()
    {
        requestPermissions(filePermission, Manifest.permission.READ_EXTERNAL_STORAGE,
                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Removes the listed key= markers in any letter case and anywhere in the text before it is
     * sent, so Image=cat becomes cat. An exception stops the remaining replacements and returns
     * what has been stripped so far.
     */
    public String stripMediaPrefixes(String value)
    {
        try
        {
            value = value.replaceAll("(?i)location=", "");
            value = value.replaceAll("(?i)contact=", "");
            value = value.replaceAll("(?i)image=", "");
            value = value.replaceAll("(?i)audio=", "");
            value = value.replaceAll("(?i)video=", "");
            value = value.replaceAll("(?i)document=", "");
            value = value.replaceAll("(?i)proposal=", "");
            value = value.replaceAll("(?i)link=", "");
            value = value.replaceAll("(?i)input=", "");
            value = value.replaceAll("(?i)sticker=", "");
        }
        catch (Exception e)
        {
        }

        return value;
    }

    /**
     * Posted to the list so it runs after pending layout and adapter changes. Selecting the last
     * index jumps there and hides the floating date header.
     */
    public void scrollToBottom()
    {
        chatListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                chatListView.setSelection(messageAdapter.getCount() - 1);
                topDateHeader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens a chat for the tapped nick when preferences are enabled. If the host is not a
     * BaseActivity, the cast throws and a ProfileFragment is added to the root container instead,
     * after one back-stack entry is popped; the keyboard is then hidden.
     */
    @Override
    public void onNickClicked(String message)
    {
        if (!session.preferences.isEnabled())
        {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        try
        {
            ((BaseActivity) getActivity()).openChat(message, false, true);
        }
        catch (Exception e1)
        {
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                getActivity().getSupportFragmentManager().popBackStack();

            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(tv.ip.school.box.R.id.root, ProfileFragment.newInstanceWithChat(message, false));
            ft.addToBackStack("profile_fragment");
            ft.commit();

            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromInputMethod(getActivity().getWindow().getDecorView().getRootView().getWindowToken(),
                                             0);
        }
    }

    /**
     * Sends an audio file as mediaType 2. The mime comes from the file name map on the URL-encoded
     * path, and the extension from that mime. A file outside the audio directory is first copied
     * there, and a failed copy sends nothing.
     */
    public void sendLocalFile(String filePath, boolean recorded)
    {
        File src = new File(filePath);
        String mime = URLConnection.getFileNameMap()
                .getContentTypeFor(URLEncoder.encode(src.getPath()));
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime);
        int duration = 0;
        String selectedFileDirectory = FileUtils
                .getAudioDirectory(AppContext.instance.context);
        File selectedFileDirectoryFile = new File(selectedFileDirectory);
        selectedFileDirectoryFile.mkdirs();
        // Example: user u at server time 1000 with an audio/mp4 mime gives u_1000 plus the
        // extension MimeTypeMap returns. A mime the map does not know gives a null extension,
        // which %s formats as null.
        String outputFileName = String.format("%s_%d.%s", userName,
                                              AppContext.instance.getServerTime(), extension);
        File destination = new File(selectedFileDirectoryFile, outputFileName);

        // Recordings from startRecord are written under the audio directory, so they pass this
        // check and are sent in place.
        if (!filePath.startsWith(selectedFileDirectory))
        {
            try
            {
                FileUtils.copyFile(src, destination);
                src = destination;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                return;
            }
        }

        duration = FileUtils.getDuration(src);

        ChatMessage message = new ChatMessage();
        message.timestamp = (AppContext.instance.getServerTime());
        message.direction = (1);
        message.targetUser = (chatId);
        message.isGroup = (isGroup);
        message.isChannel = (restrictedChat);
        // The path, size and duration all come from the copy when one was made.
        message.mediaUri = (src.getPath());
        message.mimeType = (mime);
        message.mediaSize = ((int) src.length());
        message.mediaType = (2);
        // Separates a voice note from the record button (true) from an audio file picked from
        // storage (false).
        message.mediaRecorded = (recorded);
        message.mediaDuration = (duration);
        message.mediaDownloaded = (true);

        message.message = (src.getName());
        enqueueMessage(message);
    }

    /**
     * Sends a contact card as mediaType 6 with the text Contact= followed by the name. The nick
     * goes in thumbUri and the value ChatDatabase returns for it goes in mediaUri.
     */
    public void sendContact(String name)
    {
        String path = ChatDatabase.instance.getUserName(name);
        ChatMessage message = new ChatMessage();
        message.timestamp = (AppContext.instance.getServerTime());
        message.direction = (1);
        message.message = ("Contact=" + name);
        message.thumbUri = (name);
        message.mediaUri = (path);
        message.targetUser = (chatId);
        message.isGroup = (isGroup);
        message.isChannel = (restrictedChat);
        message.mediaType = (6);

        enqueueMessage(message);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Sends a document as mediaType 5. The target path comes from FileUtils.getDocumentPath with
     * the file name minus its extension. Files already under the document directory are sent in
     * place; others are copied first, and a failed copy sends nothing.
     */
    public void sendDocumentFile(String filePath)
    {
        File src = new File(filePath);
        String mime = URLConnection.getFileNameMap()
                .getContentTypeFor(URLEncoder.encode(src.getPath()));
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime);
        // Example: report.pdf with mime application/pdf gives the extension pdf, so report is
        // passed as the name.
        String selectedFileName = FileUtils.getDocumentPath(getContext(), mime,
                                                                                 src.getName()
                                                                                         .replace("."
                                                                                                          + extension,
                                                                                                  ""));
        File destination = new File(selectedFileName);

        if (!filePath.startsWith(FileUtils.getDocumentDirectory(AppContext.instance.context)))
        {
            try
            {
                FileUtils.copyFile(src, destination);
                src = destination;
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                return;
            }
        }

        ChatMessage message = new ChatMessage();
        message.timestamp = AppContext.instance.getServerTime();
        message.direction = 1;
        message.targetUser = chatId;
        message.isGroup = isGroup;
        message.isChannel = restrictedChat;
        message.mediaUri = src.getPath();
        message.mimeType = mime;
        message.mediaSize = (int) src.length();
        message.mediaType = 5;
        message.mediaDownloaded = true;
        message.message = src.getName();
        enqueueMessage(message);
    }

    /**
     * Sends an image as mediaType 1 from the given path. A null or empty path sends nothing, so
     * the result of resizeImage can be passed straight in.
     */
    public void sendImageFile(String filePath, String mime)
    {
        if (filePath == null || filePath.isEmpty())
        {
            return;
        }

        File src = new File(filePath);
        ChatMessage message = new ChatMessage();
        message.timestamp = (AppContext.instance.getServerTime());
        message.direction = (1);
        message.targetUser = (chatId);
        message.isGroup = (isGroup);
        message.isChannel = (restrictedChat);
        message.mediaUri = (filePath);
        message.mimeType = (mime);
        message.mediaSize = ((int) src.length());
        message.mediaType = (1);
        message.mediaDownloaded = (true);

        message.message = (src.getName());
        enqueueMessage(message);
    }

    /**
     * Compression result: the output path is always sent as video/mp4.
     */
    @Override
    public void onFinished(String path, MediaController.Status media)
    {
        sendVideoFile(path, "video/mp4");
    }

    /**
     * Common end of every send path. It stamps the sender and outgoing direction, persists
     * non-channel messages through saveToDatabase, and gives channel messages a sequence and
     * sourceId equal to the current server time. It then sets status 2, appends the message to the
     * list and hands it to the session. It must run on the UI thread because addToHistory notifies
     * the adapter.
     */
    public void enqueueMessage(ChatMessage message)
    {
        message.sender = (session.getUserName());
        message.direction = (1);

        if (!message.isChannel)
        {
            message.saveToDatabase();
        }
        else
        {
            message.sequence = message.sourceId = (AppContext.instance
                                                 .getServerTime());
        }

        message.status = (2);
        addToHistory(message);
        session.sendMessage(message, false);
    }

    /**
     * Sends the typed text and returns false only when the input is empty. The text is stripped of
     * media markers and capped in length; a pending reply wraps it in a quote block, and a visible
     * link preview makes it a type-8 message.
     */
    public boolean sendTextMessage()
    {
        String value = messageInput.getText().toString();
        if (value.length() == 0)
        {
            return false;
        }

        value = stripMediaPrefixes(value);

        int max = 4096; // characters
        // Example: 5000 typed characters are cut to the first 4096; shorter text is kept whole.
        String preview = value.substring(0, Math.min(value.length(), max));

        if (replying)
        {
            if (restrictedChat)
            {
                String
                        .format("%c[#%s: %s]%c \n\n%s", (char) 2,
                                session.channelId, replyText,
                                (char) 2,
                                preview);
            }
            else if (isGroup)
            {
                String groupName = ChatDatabase.instance.getGroup(chatId).name;
                String
                        .format("%c[%s: %s]%c \n\n%s", (char) 2, groupName,
                                replyText, (char) 2,
                                preview);
            }

            // The quote is framed by char 2 markers as [@author: text] followed by a blank line.
            // The reply button strips this block when the message is later quoted.
            preview = String
                    .format("%c[@%s: %s]%c \n\n%s", (char) 2, replyAuthor,
                            replyText, (char) 2,
                            preview);
            replyPanel.setVisibility(View.GONE);
            replying = false;
            replyText = "";
            replyAuthor = "";
            // replying is cleared first so that setOpen restores the saved send state.
            setOpen(replyRestoreEnabled);
        }

        ChatMessage message;

        if (openGraphVisible && openGraphUrl != null)
        {
            message = new ChatMessage();
            message.timestamp = AppContext.instance.getServerTime();
            message.direction = 1;
            message.message = preview;

            message.targetUser = chatId;
            message.isChannel = restrictedChat;
            message.isGroup = isGroup;
            message.thumbUri = openGraphImageUrl;
            message.optionalText1 = openGraphTitleValue;
            message.optionalText2 = openGraphDescription;
            message.optionalText3 = openGraphLinkText;
            message.optionalText4 = openGraphUrl;
            message.mediaType = 8;
            openGraphVisible = false;
            openGraphUrl = null;

            // Same size measurement as onOpenGraphParsed: the byte length of the serialised
            // message, or 350 when serialising throws.
            int size = 350;

            try
            {
                String json = message.getText();
                AppLog.log("OGLOG", "sendMessage: toIrmMessage: " + json);
                size = json.getBytes().length;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            AppLog.log("OGLOG", "sendMessage: size: " + size);

            // Link previews too large for a channel are sent as plain text
            if (restrictedChat && size >= 350)
            {
                message.mediaType = (0);
            }

        }
        else
        {
            message = new ChatMessage();
            message.timestamp = AppContext.instance.getServerTime();
            message.direction = 1;
            message.message = preview;

            message.targetUser = chatId;
            message.isChannel = restrictedChat;
            message.isGroup = isGroup;
        }

        // Clearing the input fires onTextChanged with empty text, which disables the send state.
        messageInput.setText(null);

        openGraphPanel.setVisibility(View.GONE);

        enqueueMessage(message);
        return true;
    }

    /**
     * Builds a type-7 message from a marketplace pick, with the caption as text, the link and
     * price in the proposal fields and the image as thumbnail.
     */
    public void sendProductMessage(String caption, String link, String price, String image)
    {
        ChatMessage message = new ChatMessage();
        message.timestamp = AppContext.instance.getServerTime();
        message.direction = 1;
        message.message = caption;
        message.proposalHref = link;
        message.proposalPrice = price;
        message.thumbUri = image;

        message.targetUser = chatId;
        message.isGroup = isGroup;
        message.isChannel = restrictedChat;
        message.mediaType = 7;

        enqueueMessage(message);
    }

    /**
     * With audioPlayer null, stopMediaPlayer, onProximityChanged and onItemUpdated skip their
     * player work.
     */
    @Override
    public void onPlaybackStopped()
    {
        audioPlayer = null;
    }

    /**
     * Reloads messages on later resumes, but not while a selection is active, so the checked rows
     * are kept.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (!firstStart && !hasSelection)
        {
            refreshMessages(false, true);
        }
        firstStart = false;
    }

    /**
     * Sends a sticker file from the broadcast receiver as mediaType 13 with the fixed mime
     * image/sticker; a null or empty path is ignored.
     */
    public final void sendStickerFile(String path)
    {
        if (path == null || path.isEmpty())
        {
            return;
        }

        File src = new File(path);
        ChatMessage message = new ChatMessage();
        message.timestamp = (AppContext.instance.getServerTime());
        message.direction = (1);
        message.targetUser = (chatId);
        message.isGroup = (isGroup);
        message.isChannel = (restrictedChat);
        message.mediaUri = (path);
        message.mimeType = ("image/sticker");
        message.mediaSize = ((int) src.length());
        message.mediaType = (13);
        message.mediaDownloaded = (true);

        message.message = (src.getName());
        enqueueMessage(message);
    }

    /**
     * Sends a video as mediaType 3. A file outside the video directory is copied there as
     * userName_time.mp4, and a source whose path contains the transcode marker is deleted after
     * the copy. In a channel a video longer than 180 seconds or larger than 25 MiB is refused with
     * a dialog.
     */
    public void sendVideoFile(String filePath, String mime)
    {
        File src = new File(filePath);
        String selectedFileDirectory = FileUtils
                .getVideoDirectory(AppContext.instance.context);
        File selectedFileDirectoryFile = new File(selectedFileDirectory);
        selectedFileDirectoryFile.mkdirs();
        String outputFileName = String.format("%s_%d.%s", userName,
                                              AppContext.instance.getServerTime(), "mp4");
        File destination = new File(selectedFileDirectoryFile, outputFileName);

        if (!filePath.startsWith(selectedFileDirectory))
        {
            try
            {
                FileUtils.copyFile(src, destination);
                if (src.getAbsolutePath().contains("myiptv_transcode_file"))
                {
                    src.delete();
                }
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
                return;
            }

            src = destination;
        }

        int seconds = FileUtils.getDuration(src);

        if (restrictedChat && seconds > 180)
        {
            if (getActivity() == null || getActivity().isFinishing())
            {
                return;
            }

            String msg = getString(tv.ip.school.box.R.string.submission_not_allowed_duration);
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(tv.ip.school.box.R.string.submission_not_allowed)
                    .setMessage(String.format(msg, "3 minutos"))
                    .setPositiveButton(tv.ip.school.box.R.string.close,
                                       new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialog,
                                                                  int which)
                                           {
                                               dialog.dismiss();
                                           }
                                       })
                    .show();
            return;
        }

        // 25 * (1 << 20) is 26,214,400 bytes, checked against the length of the copied file.
        if (restrictedChat && src.length() > 25 * (1 << 20))
        {
            if (getActivity() == null || getActivity().isFinishing())
            {
                return;
            }

            String msg = getString(tv.ip.school.box.R.string.submission_not_allowed_size);
            dialog = new AlertDialog.Builder(getContext())
                    .setTitle(tv.ip.school.box.R.string.submission_not_allowed)
                    .setMessage(String.format(msg, "25 Mb"))
                    .setPositiveButton(tv.ip.school.box.R.string.close,
                                       new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialog,
                                                                  int which)
                                           {
                                               dialog.dismiss();
                                           }
                                       })
                    .show();
            return;
        }

        ChatMessage message = new ChatMessage();
        message.timestamp = AppContext.instance.getServerTime();
        message.direction = 1;
        message.targetUser = chatId;
        message.isGroup = isGroup;
        message.isChannel = restrictedChat;
        message.mediaUri = src.getPath();
        message.mimeType = mime;
        message.mediaSize = (int) src.length();
        message.mediaType = 3;
        message.mediaDuration = seconds;
        message.mediaDownloaded = true;
        message.message = src.getName();
        enqueueMessage(message);
    }

    /**
     * Adds or removes the row at position from the selection, keeps the list sorted by timestamp,
     * redraws rows and refreshes the count title and toolbar buttons. Unchecking the only selected
     * message clears the whole selection.
     */
    @Override
    public void onItemChecked(int position, boolean checked)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        ChatMessage message = messages.get(position);
        if (checked)
        {
            selectionToolbar.setVisibility(View.VISIBLE);
            ((BaseActivity2) getActivity()).onResumeHook();
            hasSelection = true;
            selectedMessages.add(message);

            try
            {
                float density = getResources().getDisplayMetrics().density;

                // Toolbar height in dp, converted to pixels. It is 48 dp in a channel not in
                // compact record mode or in a non-channel chat with compactToolbar, and 56 dp
                // otherwise; at density 2 that is 96 px or 112 px.
                int height = (restrictedChat && !compactRecordMode) ? (int) (48 * density)
                                                                    : (int) (56 * density);
                height = ((!restrictedChat && compactToolbar) ? (int) (48 * density) : height);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height);
                selectionToolbar.setLayoutParams(params);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            if (selectedMessages.size() > 1)
            {
                selectedMessages.remove(message);
            }
            else
            {
                clearSelection();
            }
        }

        // Sorts ascending by timestamp, so the first element is the oldest selected message.
        Collections.sort(selectedMessages, new Comparator()
        {
            @Override
            public int compare(Object arg0, Object arg1)
            {
                ChatMessage m1 = (ChatMessage) arg0;
                ChatMessage m2 = (ChatMessage) arg1;

                if (m1.timestamp < m2.timestamp) return -1;
                if (m1.timestamp > m2.timestamp) return 1;
                return 0;
            }

        });

        messageAdapter.notifyDataSetChanged();
        toolTitle.setVisibility(View.VISIBLE);
        toolTitle.setText(String.format(Locale.ENGLISH, "(%d)", selectedMessages.size()));
        updateToolbarButtons();
    }

    /**
     * Appends to the displayed list. The first message added here carries a today header with an
     * uppercased label, and each new sender gets the next name colour.
     */
    public void addToHistory(ChatMessage message)
    {
        if (!todayHeaderAdded)
        {
            message.showDateHeader = true;
            if (getActivity() != null)
            {
                message.subtitle = getActivity().getResources().getString(tv.ip.school.box.R.string.today).toUpperCase();
            }
            todayHeaderAdded = true;
        }

        if (!nameColorMap.containsKey(message.sender))
        {
            nameColorMap.put(message.sender, nextNameColor());
        }

        messages.add(message);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlaybackFinished()
    {
        stopMediaPlayer(false);
    }

    /**
     * Stops audio playback when the fragment stops, except when the current activity is
     * MyImageViewActivity showing a non-video item. Its mime extra defaults to image/jpeg and must
     * start with video for playback to stop. Missing extras or any exception also stop playback.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        try
        {
            if (session.currentActivity != null)
            {
                if (session.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyImageViewActivity.class.getCanonicalName()))
                {
                    Bundle extras = session.currentActivity.getIntent()
                            .getExtras();
                    if (extras != null)
                    {
                        String mime = extras.getString("mime", "image/jpeg");
                        if (mime.startsWith("video"))
                        {
                            stopMediaPlayer(false);
                        }
                    }
                    else
                    {
                        stopMediaPlayer(false);
                    }
                }
                else
                {
                    stopMediaPlayer(false);
                }
            }
            else
            {
                stopMediaPlayer(false);
            }
        }
        catch (Exception e)
        {
            stopMediaPlayer(false);
        }
    }

    /**
     * Sets toolbar button visibility from the selection. Delete is first shown unless this is a
     * channel and the user is not an admin, and the admin button is shown only to an admin in the
     * session's own channel. The size branches then hide most buttons and show again what applies;
     * an empty selection changes nothing.
     */
    public void updateToolbarButtons()
    {
        if (selectedMessages.size() == 0)
        {
            return;
        }

        if (restrictedChat && !session.isAdmin())
        {
            deleteButton.setVisibility(View.GONE);
        }
        else
        {
            deleteButton.setVisibility(View.VISIBLE);
        }

        admButton.setVisibility(View.GONE);
        if (restrictedChat
                && chatId.equalsIgnoreCase(session.channelId))
        {
            if (session.isAdmin())
            {
                admButton.setVisibility(View.VISIBLE);
            }
        }

        if (selectedMessages.size() > 1)
        {
            infoButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            admButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);

            boolean allText = true;
            boolean allOwn = true;
            boolean allForwardable = true;

            for (ChatMessage message : selectedMessages)
            {
                // Only types 0 and 8, the two values sendTextMessage sets explicitly, count as
                // text for copying.
                if (message.mediaType != 0 && message.mediaType != 8)
                {
                    allText = false;
                }
                if (!message.isOutgoing())
                {
                    allOwn = false;
                }
                // Multiple messages are never forwarded together
                allForwardable = false;
            }

            if (allText)
            {
                copyButton.setVisibility(View.VISIBLE);
            }

            if (allOwn)
            {
                // In a moderated channel only users who can moderate get delete; in an unmoderated
                // channel or any other chat, own messages can be deleted.
                if (restrictedChat)
                {
                    // Somente admins conseguem excluir mensagens.
                    if (!session.channelState.moderatedEnabled
                            || session.canModerate())
                    {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

            if (allForwardable)
            {
                forwardButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            infoButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);

            // Reads the one message's type, using 0 when it is null. Delete is shown only for an
            // own message under the same moderation rule as above.
            int type = selectedMessages.get(0) != null ? selectedMessages.get(0).mediaType : 0;
            if (selectedMessages.get(0) != null && selectedMessages.get(0).isOutgoing())
            {
                if (!restrictedChat
                        || !session.channelState.moderatedEnabled
                        || session.canModerate())
                {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            }

            // Buttons depend on the ordinal of NotificationMediaType.fromCode(type). 0 gives copy
            // and, when input is enabled and canReply, reply; 1, 2, 3, 5 and 13 give share; 8
            // gives copy. Any other ordinal keeps only the delete and admin settings made earlier.
            switch (NotificationMediaType.fromCode(type).ordinal())
            {
                case 0:
                    copyButton.setVisibility(View.VISIBLE);
                    if (inputEnabled && canReply)
                        replyButton.setVisibility(View.VISIBLE);
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                case 13:
                    shareButton.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    copyButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Lets a row ask whether it is checked; membership uses ChatMessage equality through contains.
     */
    @Override
    public boolean onItemSelected(ChatMessage im)
    {
        return selectedMessages != null && selectedMessages.contains(im);
    }

    /**
     * Reports selection mode as the active state.
     */
    @Override
    public boolean isActive()
    {
        return hasSelection;
    }

    /**
     * Begins a voice recording once the long press fires. It claims audio focus, shows the record
     * view and writes mono AAC in an MPEG-4 container at 32 kHz and 32 kbit/s to
     * userName_timestamp.m4a in the audio directory. isRecording is set before the recorder
     * starts, so a failure in prepare or start goes through cancelRecord, which tears the recorder
     * down and deletes the file.
     */
    public void startRecord()
    {
        if (isRecording)
        {
            return;
        }

        session.prepareRecording();
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                       AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        isRecording = true;
        recordView.setVisibility(View.VISIBLE);
        recordView.setKeepScreenOn(true);
        recordCancelInfo.setVisibility(View.VISIBLE);

        AppLog.log("LOGAUDIORECORD", "startRecord");
        mediaRecorder = new MediaRecorder();
        // The ContentValues only carries the title used to build recordFilePath.
        ContentValues values = new ContentValues(3);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());

        values.put(MediaStore.MediaColumns.TITLE,
                   userName + "_" + timeStamp + ".m4a");

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(32000);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSamplingRate(32000);
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
        {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra)
            {
                AppLog.logError("LOGAUDIORECORD",
                                    "OnErrorListener: what: " + what + " - extra: " + extra);
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra)
            {
                Log.i("LOGAUDIORECORD",
                          "OnInfoListener: what: " + what + " - extra: " + extra);
            }
        });
        String selectedFileName = FileUtils
                .getAudioDirectory(AppContext.instance.context);
        File selectedFileDirectoryFile = new File(selectedFileName);
        selectedFileDirectoryFile.mkdirs();
        recordFilePath = selectedFileName + "/" + values.get(MediaStore.MediaColumns.TITLE);
        mediaRecorder.setOutputFile(recordFilePath);

        try
        {
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The start time and the timer are set only after start succeeds.
            recordStartTime = AppContext.instance.getServerTime();
            recordHandler.post(recordTimerTask);
            recordCancelled = false;
        }
        catch (Exception e)
        {
            AppLog.logError("LOGAUDIORECORD", "Exception: " + e.getMessage());
            e.printStackTrace();

            cancelRecord();
        }
    }

    @Override
    public void onCancelled(String message)
    {
        Toast.makeText(getContext(), "Cancelado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops playback and restores the audio state. It returns early when no player exists, or when
     * the activity is gone or finishing unless mustFinish is true, as in onDestroy.
     */
    public void stopMediaPlayer(boolean mustFinish)
    {
        if (!mustFinish && (getActivity() == null || getActivity().isFinishing()))
        {
            return;
        }

        if (audioPlayer == null)
        {
            return;
        }

        AppLog.log("LOGAUDIOPLAYER2", "stopMediaPlayer");

        if (playingHolder != null && playingHolder.separatorView != null)
        {
            playingHolder.separatorView.setKeepScreenOn(false);
        }

        if (audioPlayer != null)
        {
            audioPlayer.stop();
        }

        // The proximity sensor is unregistered only when the session audio controller is not
        // connected, the same condition under which playback registers it.
        if (!session.audioController.isConnected())
        {
            try
            {
                if (getActivity().getClass().getName().equalsIgnoreCase(MyPrivateMessageActivity.class.getName()))
                {
                    ((MyPrivateMessageActivity) getActivity())
                            .unregisterProximitySensor();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            if (getActivity() instanceof BaseActivity)
            {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        audioManager.setMode(audioMode);
    }

    /**
     * Ends the recording UI and audio state, synchronized with cancelRecord and the record button
     * release. The recorder is stopped and released only when recordCancelled is false.
     * MediaRecorder.stop throws when no valid data was recorded; the exception is caught so
     * release still runs.
     */
    public synchronized void stopRecord()
    {
        AppLog.log("LOGAUDIORECORD", "stopRecord");
        if (!isRecording)
        {
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordSlideView
                .getLayoutParams();
        params.rightMargin = (0);

        recordSlideView.setLayoutParams(params);

        recordView.setVisibility(View.GONE);
        recordView.setKeepScreenOn(false);
        recordCancelInfo.setVisibility(View.GONE);

        if (!recordCancelled)
        {
            recordHandler.removeCallbacks(recordTimerTask);

            try
            {
                // stop recording and release resource
                mediaRecorder.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    mediaRecorder.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }

        // Focus and the session audio state are reset whether or not the recorder was stopped
        // here.
        isRecording = false;
        audioManager.abandonAudioFocus(audioFocusListener);
        session.resetAudio();
    }

    /**
     * Drives the floating date header from the list's scroll position. It shows the subtitle of
     * the first visible message and hides when the next row starts its own date header close to
     * the top, or when the list is at its end.
     */
    public void updateDateHeader(int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount)
    {
        try
        {
            if (messages.size() > firstVisibleItem)
            {
                topDateHeader.setText(messages.get(firstVisibleItem).subtitle);
            }

            if (messages.size() > firstVisibleItem + 1)
            {
                ChatMessage nextTime = messages.get(firstVisibleItem + 1);
                if (nextTime.showDateHeader)
                {
                    topDateHeader.setVisibility(View.GONE);
                    View view = chatListView.getChildAt(0);
                    if (view != null)
                    {
                        // Example: a first child with top at -30 px and height 90 px at density 2
                        // leaves 30 dp visible; that is above 20, so the floating header stays
                        // shown.
                        int dp = (int) ((view.getTop() + view.getHeight())
                                / getResources().getDisplayMetrics().density);
                        if (dp > 20)
                        {
                            topDateHeader.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        topDateHeader.setVisibility(View.GONE);
                    }
                }
                else
                {
                    topDateHeader.setVisibility(View.VISIBLE);
                }
            }

            // Example: with 10 rows visible from position 10 out of 20, 10 + 10 >= 20 marks the
            // end of the list, so the header hides.
            if (firstVisibleItem + visibleItemCount >= totalItemCount)
            {
                topDateHeader.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            topDateHeader.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Opens the marketplace page with the stored token. Its result comes back under request code 8
     * as product JSON for sendProductMessage.
     */
    @Override
    public void onWebViewUrl(String url)
    {
        Intent intent = new Intent(getContext(),
                                   MarketplaceWebViewActivity.class);
        intent.putExtra("href", url);
        intent.putExtra("token",
                        ChatDatabase.instance.getStringSetting(
                                "mymps_token_key"));

        startActivityForResult(intent, 8, null);
    }

    /**
     * The fragment itself serves as the playback callback for items.
     */
    @Override
    public AudioPlayer.PlaybackCallback getPlayerView()
    {
        return this;
    }

    @Override
    public void onStart(String url)
    {
    }

    public void refreshMessages(boolean scrollBottom, boolean d)
    {
    }

    public abstract void showAttachMenu();

    public abstract void updateSendState(boolean state);

    @Override
    public void onConnectionFailure(ConnectionTask task, boolean success)
    {
    }

    public abstract void notifyTyping();

    @Override
    public void onLocationChanged(Location location)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    /**
     * URLSpan that keeps the drawing from the base class but turns the underline off;
     * typingCheckTask swaps detected links to it. As an inner class it holds a reference to the
     * fragment.
     */
    @SuppressLint(value = "ParcelCreator")
    public class UnderlinedUrlSpan extends URLSpan
    {

        public UnderlinedUrlSpan(String url)
        {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Adapter over the fragment's messages list. Each row's view is built by the message's own
     * handler, with this fragment passed as the callback.
     */
    public class MessageAdapter extends BaseAdapter
    {
        public ChatMessage getMessage(int position)
        {
            return messages.get(position);
        }

        @Override
        public int getCount()
        {
            return messages.size();
        }

        @Override
        public Object getItem(int position)
        {
            return messages.get(position);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Outgoing rows use mediaType as the view type, and incoming rows add the count of
            // NotificationMediaType values, so the two directions never share recycled views. With
            // N values, an incoming type-1 row gets 1 + N. getViewTypeCount returns 2N, so every
            // mediaType must stay below N.
            if (messages.get(position).isOutgoing())
                return messages.get(position).mediaType; // outgoing
            else
                return messages.get(position).mediaType
                        + NotificationMediaType.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return messages.get(position).createHandler(getActivity(), BaseChatFragment.this).getView(position, convertView,
                                                          parent);
        }

        @Override
        public int getViewTypeCount()
        {
            return NotificationMediaType.values().length * 2;
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are positions, so a row's id changes when rows are inserted before it.
            return position;
        }
    }

    /**
     * Tells filePermission which picker to open: FILE for the PDF chooser, MEDIA for the in-app
     * image or video picker.
     */
    public enum AttachSource
    {
        FILE, MEDIA
    }
}
