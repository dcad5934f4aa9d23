/*
 * Common base for the app's screens, tying each activity's lifecycle to the shared AppContext
 * singleton held in controller. onCreate fetches the controller and builds the event listener, and
 * may finish the screen at once. onResume cancels the pending background flush, brings the app
 * back to the foreground, starts and binds the main service, registers the listener and starts a
 * sync. It then acts on one-shot requests left in shared preferences and restores or removes the
 * player fragment, while onPause schedules a FlushTask after stopDelay. A shared item saved in
 * preferences goes to a user picker, and onActivityResult turns the picked user and the saved
 * share fields into chat messages, copying files into app directories when needed.
 */
package app.ui.listeners;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.ControllerListener;
import app.chat.FlushTask;
import app.channel.model.ChatMessage;
import chat.fragment.SponsorDialogFragment;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.ConnectionTask;
import app.media.FileUtils;
import app.media.Notification;
import app.media.VideoCompressTask;
import tv.ip.my.activities.CallActivity;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyConversationListActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.ProfileActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.my.controller.MyMainService;
import tv.ip.myheart.MyHeartJni;
import tv.ip.myheart.videocompressor.MediaController;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

/**
 * Abstract, so only subclasses are created; each instance is also the ConnectionTask callback for
 * the tasks it starts, and receives onConnectionFailure from them.
 */
public abstract class BaseActivity2 extends AppCompatActivity implements ConnectionTask.ConnectionCallback {

    /**
     * Set true only as the last step of onResume and false as the first step of onPause, so it is
     * still false while onResume runs its steps.
     */
    public boolean resumed = false;
    /**
     * When true, onResume starts a sync unless the controller already has one running or pending.
     */
    public boolean checkOnResume = true;
    /**
     * Chooses how long the listener stays registered. True adds it once on the first resume and
     * removes it only in onDestroy. False adds it on every resume and removes it on every pause.
     */
    public boolean keepListener = false;
    public boolean isMainActivity = false, isSecondaryActivity = false, isCallScreen = false, checkAppState = true;
    public boolean firstResume = false;
    /**
     * Milliseconds from onPause to the FlushTask run. onCreate resets it to 5000, or to 300000
     * (five minutes) when the channel mode is TRANSMISSION.
     */
    public long stopDelay = 5000L;
    public List<Object> items = new ArrayList<>();
    /**
     * Player fragment made by showPlayerFragment; hideFragment removes this instance from the
     * screen but leaves the reference set.
     */
    public SponsorDialogFragment fragment = null;
    /**
     * Built once in onCreate by createListener, then added to or removed from the controller
     * according to keepListener.
     */
    public ContextEventListener listener;
    /**
     * When true, onCreate finishes the screen if no user is logged in, and onResume starts the
     * main service only for a logged-in user.
     */
    public boolean requireLogin = true;
    /**
     * Guards the unregister teardown in onMasRequestCompleted so it runs at most once per activity
     * instance.
     */
    public boolean unregistered = false;
    /**
     * Share fields copied out of preferences in onResume and read later in onActivityResult. For
     * images, sharedUri is used when set and the sharedUris set otherwise.
     */
    public String sharedMime;
    public String sharedText;
    public String sharedUri;
    public Set<String> sharedUris;
    /**
     * The AppContext singleton, assigned in onCreate; most methods here use it without a null
     * check, so they need onCreate to have run first.
     */
    public AppContext controller;
    public AlertDialog alertDialog;
    public AppContext.ServerType pending = null;
    /**
     * Holds at most one task, because startConnection cancels the previous one before storing a
     * new one.
     */
    public ConnectionTask connectionTask;

    /**
     * Returns a listener whose three callbacks forward into this activity's own methods, so
     * subclasses react to them by overriding onMasRequestCompleted, onMasAuthMissing or
     * showPlayerFragment rather than building another listener.
     */
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onMasRequestCompleted(Notification notification) {
                BaseActivity2.this.onMasRequestCompleted(notification);
            }

            @Override
            public void onShowPlayer(boolean show, boolean entrance, boolean mediaInfoAnimationActive, String value) {
                // The four arguments go through in order into hideBottomLayout, isBuffering,
                // isPlayerLoaded and url, and the final true always plays the slide animation.
                BaseActivity2.this.showPlayerFragment(show, entrance, mediaInfoAnimationActive, value, true);
            }

            @Override
            public void onMasAuthMissing() {
                BaseActivity2.this.onMasAuthMissing();
            }
        };
    }

    /**
     * Only logs here; subclasses can override it to react when authentication is missing.
     */
    public void onMasAuthMissing() {
        AppLog.log("MyBaseActivity", "onMASMissingAuthentication");
    }

    /**
     * Only the unregister notification has an effect here. It closes connections and stops timers,
     * clears the shared state, blanks the device id and password, and clears the SNS topics, all
     * before the session itself is cleared and the screen closes.
     */
    public void onMasRequestCompleted(Notification your) {
        AppLog.log("MyBaseActivity", "onMASRequestCompleted");
        // ordinal 20 is the unregister notification
        if (your.type.ordinal() == 20 && !this.unregistered) {
            this.unregistered = true;
            AppLog.log("MyBaseActivity", "NOTIFICATION_SET_UNREGISTER");
            this.controller.closeConnections();
            this.controller.stopTimers();
            AppContext.clearState();
            this.controller.getAccount().setDeviceId("", true);
            this.controller.getAccount().setDevicePassword("", true);
            this.controller.settings.snsTopics.clear();
            // The current SIP and MAS server addresses are written as database settings before
            // clearSession runs, so those values remain stored after the session is cleared.
            ChatDatabase.instance.setStringSetting("sip_server", this.controller.getSipServer());
            ChatDatabase.instance.setStringSetting("mas_server", this.controller.getMasServer());
            ChatDatabase.instance.deleteSetting("last_tab_key");
            this.controller.clearSession();
            this.controller.unregisterActivity(this);
            finish();
        }
    }

    /**
     * Removes the stored player fragment, with the slide animation when animate is true; any
     * exception from the transaction is printed and ignored.
     */
    public void hideFragment(boolean animate) {
        try {
            if (this.fragment != null) {
                if (animate) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                    transaction.remove(this.fragment);
                    transaction.commit();
                } else {
                    FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
                    transaction2.remove(this.fragment);
                    transaction2.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset even when no fragment exists or the removal threw, so the next onResume calls
        // hideFragment instead of restoring the player.
        this.controller.showingPlayer = false;
    }

    /**
     * Any running task is cancelled first, so this activity never drives two connection tasks at
     * once; errors while creating or starting the new task are printed and swallowed.
     */
    public void startConnection(ConnectionTask.ConnectionStep step, int type) {
        try {
            cancelConnection();
            this.connectionTask = ConnectionTask.create(this, this, step, type);
            ConnectionTask.start(this.connectionTask, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the current task and forgets it; with no task set this does nothing.
     */
    public void cancelConnection() {
        if (this.connectionTask != null) {
            if (this.connectionTask != null) {
                this.connectionTask.cancel();
            }
            this.connectionTask = null;
        }
    }

    public void hideSystemUi() {
        // This hides both bars, and they stay hidden after a swipe reveals them for a moment.
        // showSystemUi undoes it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * True once finish has been called or the activity is destroyed, letting callers skip UI work
     * on a screen that is going away.
     */
    public boolean isFinishingOrDestroyed() {
        if (isFinishing()) {
            return true;
        }
        if (isDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Toasts only for the connecting and authenticating steps, and only when result is true; any
     * other step, or a false result, shows nothing.
     */
    @Override
    public void onConnectionFailure(ConnectionTask task, boolean result) {
        if (task.step == ConnectionTask.ConnectionStep.DIALOG_TYPE_CONNECTING && result) {
            Toast.makeText(this, "Falha ao conectar no " + this.controller.settings.serverHost, Toast.LENGTH_LONG).show();
        }
        if (task.step == ConnectionTask.ConnectionStep.DIALOG_TYPE_AUTHENTICATING && result) {
            Toast.makeText(this, "Falha ao autenticar no " + this.controller.settings.serverHost, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the chat screen for a user name, or for a group name when isGroup is true.
     */
    public void openPrivateMessage(String name, boolean isGroup) {
        Intent intent = new Intent(this, MyPrivateMessageActivity.class);
        intent.putExtra("EXTRA_TARGET_USER", name);
        intent.putExtra("EXTRA_IS_GROUP", isGroup);
        startActivity(intent);
    }

    /**
     * Routes a name by its suffix. A name ending in "-c" or "-g" opens the call screen, e.g.
     * "room-g" sets EXTRA_GROUP_CALL true and "room-c" sets it false. Otherwise a known channel
     * opens the chat room in TRANSMISSION mode or the classes screen in any other mode, and any
     * other name opens the video screen. A null or empty name, or a logged-out session, does
     * nothing.
     */
    public void openChannel(String name) {
        if (name != null && !name.isEmpty()) {
            if (!this.controller.isLoggedIn()) {
                return;
            }
            Intent intent;
            if (!name.endsWith("-c") && !name.endsWith("-g")) {
                if (this.controller.isChannel(name)) {
                    if (this.controller.channelMode.equals(AppContext.ChannelMode.TRANSMISSION)) {
                        intent = new Intent(this, ChatRoomActivity.class);
                    } else {
                        intent = new Intent(this, ClassesActivity2.class);
                    }
                    intent.putExtra("EXTRA_CHANNEL", name);
                } else {
                    intent = new Intent(this, VideoActivity2.class);
                }
            } else {
                intent = new Intent(this, CallActivity.class);
                intent.putExtra("EXTRA_GROUP_CALL", name.endsWith("-g"));
            }
            // An instance already in the stack is brought back and given onNewIntent instead of a
            // second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every route, including the call screen, also receives the privacy state and the name
            // under EXTRA_CHANNEL.
            intent.putExtra("EXTRA_CHANNEL_PRIVATE", this.controller.isPrivate());
            intent.putExtra("EXTRA_CHANNEL", name);
            startActivity(intent);
        }
    }

    /**
     * Receives the user picked in the share flow and sends the saved item to that user according
     * to sharedMime's prefix. Images, audio and PDF become chat messages; video is compressed
     * first on API 21 and later; text only prefills the chat screen. File paths are checked with
     * isSharableFile before they are used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent edit) {
        super.onActivityResult(requestCode, resultCode, edit);
        // 1007 is the request code used by the share flow in onResume.
        // Cancelling the user picker, or any other request, does nothing here.
        if (requestCode == 1007 && resultCode == RESULT_OK) {
            String nick = edit.getStringExtra("nick");
            edit.getStringExtra("name");
            boolean isGroup = edit.getBooleanExtra("IS_GROUP", false);
            // Without a picked nick or a saved MIME type nothing is sent; a prefix not matched
            // below also sends nothing.
            if (nick != null && !nick.isEmpty() && this.sharedMime != null && !this.sharedMime.isEmpty()) {
                if (this.sharedMime.startsWith("image/")) {
                    if (this.sharedUri != null) {
                        try {
                            File file = new File(Uri.decode(this.sharedUri).replace("file://", ""));
                            if (!isSharableFile(file)) {
                                return;
                            }
                            ChatMessage message = new ChatMessage();
                            message.timestamp = AppContext.instance.getServerTime();
                            message.direction = 1;
                            message.targetUser = nick;
                            message.isGroup = isGroup;
                            message.mediaUri = file.getPath();
                            message.optionalText5 = this.sharedMime;
                            message.mediaSize = (int) file.length();
                            message.mediaType = 1;
                            message.mediaDownloaded = true;
                            message.message = file.getName();
                            message.sender = this.controller.getNickname();
                            // The message is stored in the database first, then handed to the
                            // controller, and afterwards the chat with the recipient is opened.
                            message.saveToDatabase();
                            this.controller.sendMessage(message, false);
                            try {
                                openPrivateMessage(nick, isGroup);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        } catch (Exception e2) {
                            return;
                        }
                    } else if (this.sharedUris != null) {
                        // Each URI in the set becomes its own message; a file that fails the check
                        // or throws is skipped without notice and the loop goes on to the next
                        // one.
                        for (String str : this.sharedUris) {
                            try {
                                File file = new File(Uri.decode(str).replace("file://", ""));
                                if (!isSharableFile(file)) {
                                    continue;
                                }
                                ChatMessage message = new ChatMessage();
                                message.timestamp = AppContext.instance.getServerTime();
                                message.direction = 1;
                                message.targetUser = nick;
                                message.isGroup = isGroup;
                                message.mediaUri = file.getPath();
                                message.optionalText5 = this.sharedMime;
                                message.mediaSize = (int) file.length();
                                message.mediaType = 1;
                                message.mediaDownloaded = true;
                                message.message = file.getName();
                                message.sender = this.controller.getNickname();
                                message.saveToDatabase();
                                this.controller.sendMessage(message, false);
                            } catch (Exception e3) {
                            }
                        }
                        // The chat opens once after the whole set, whether or not any item was
                        // sent.
                        try {
                            openPrivateMessage(nick, isGroup);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    } else {
                        // Neither sharedUri nor sharedUris is set, so there is nothing to send.
                        return;
                    }
                } else if (this.sharedMime.startsWith("audio/")) {
                    // The file name extension comes from the MIME type; a type that the platform
                    // map does not know is rejected with a toast.
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(this.sharedMime);
                    if (ext == null) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File tmp = new File(Uri.decode(this.sharedUri).replace("file://", ""));
                    if (!isSharableFile(tmp)) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String dir = FileUtils.getDownloadDirectory(this);
                    File newDir = new File(dir);
                    File downloadDir = newDir;
                    newDir.mkdirs();
                    // The copy is named nick_servertime.ext in the download directory, e.g. nick
                    // user1 at server time 12345 with extension mp3 gives user1_12345.mp3.
                    File newFile = new File(downloadDir, String.format("%s_%d.%s", new Object[]{nick, Long.valueOf(AppContext.instance.getServerTime()), ext}));
                    File file2 = tmp;
                    // A file already under the download directory is sent where it is; any other
                    // file is copied there first, and a failed copy returns without sending.
                    if (!tmp.getPath().startsWith(dir)) {
                        try {
                            FileUtils.copyFile(tmp, newFile);
                            file2 = newFile;
                        } catch (IOException e5) {
                            e5.printStackTrace();
                            return;
                        }
                    }
                    // The duration is read from the file actually sent, which is the copy when one
                    // was made.
                    int mediaDuration = FileUtils.getDuration(file2);
                    ChatMessage message2 = new ChatMessage();
                    message2.timestamp = AppContext.instance.getServerTime();
                    message2.direction = 1;
                    message2.targetUser = nick;
                    message2.isGroup = isGroup;
                    message2.mediaUri = file2.getPath();
                    message2.optionalText5 = this.sharedMime;
                    message2.mediaSize = (int) file2.length();
                    message2.mediaType = 2;
                    message2.mediaDuration = mediaDuration;
                    message2.mediaDownloaded = true;
                    message2.message = file2.getName();
                    message2.sender = this.controller.getNickname();
                    message2.saveToDatabase();
                    this.controller.sendMessage(message2, false);
                    try {
                        openPrivateMessage(nick, isGroup);
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                } else if (this.sharedMime.startsWith("video/")) {
                    // On API 21 and later the video is copied into a temp subdirectory and
                    // compressed before sending; older devices pass the original path to
                    // sendVideoFile without compression.
                    if (Build.VERSION.SDK_INT >= 21) {
                        String fileName = String.format("%s_%d.%s", new Object[]{this.controller.getNickname(), Long.valueOf(AppContext.instance.getServerTime()), "mp4"});
                        // targetPath is the file name with .mp4 removed, e.g. user1_12345.mp4
                        // becomes user1_12345; this name uses the sender's own nickname, not the
                        // recipient's.
                        final String targetPath = fileName.replace(".mp4", "");
                        String dir2 = FileUtils.getTempDirectory(this);
                        File sourceFile = new File(this.sharedUri);
                        if (!isSharableFile(sourceFile)) {
                            Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File tmpFile = new File(dir2 + "/temp", fileName);
                        try {
                            FileUtils.copyFile(sourceFile, tmpFile);
                            // The compression callbacks run when the task ends: only a finished
                            // run that reports a non-null path sends the result, while a failure
                            // or a cancel just shows a toast.
                            VideoCompressTask compressTask = new VideoCompressTask(this, new VideoCompressTask.CompressCallback() {
                                @Override
                                public void onStart(String filePath) {
                                }

                                @Override
                                public void onFinished(String filePath, MediaController.Status result) {
                                    if (filePath != null) {
                                        BaseActivity2.this.sendVideoFile(filePath, nick, isGroup);
                                    }
                                }

                                @Override
                                public void onFailed(String filePath) {
                                    Toast.makeText(BaseActivity2.this, "Falhou", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onCancelled(String filePath) {
                                    Toast.makeText(BaseActivity2.this, "Cancelado", Toast.LENGTH_SHORT).show();
                                }
                            }, tmpFile, dir2, targetPath, 900000, 800);
                            compressTask.execute(new Void[0]);
                        } catch (IOException e7) {
                            e7.printStackTrace();
                            return;
                        }
                    } else if (this.sharedUri != null && isSharableFile(new File(this.sharedUri))) {
                        sendVideoFile(this.sharedUri, nick, isGroup);
                    }
                } else if (this.sharedMime.startsWith("text/plain")) {
                    // Text is not sent from here; the chat screen opens with EXTRA_MESSAGE filled
                    // in for the user to send.
                    try {
                        Intent intent = new Intent(this, MyPrivateMessageActivity.class);
                        intent.putExtra("EXTRA_TARGET_USER", nick);
                        intent.putExtra("EXTRA_IS_GROUP", isGroup);
                        intent.putExtra("EXTRA_MESSAGE", this.sharedText);
                        startActivity(intent);
                    } catch (Exception e8) {
                        e8.printStackTrace();
                    }
                } else if (this.sharedMime.startsWith("application/pdf")) {
                    String ext2 = MimeTypeMap.getSingleton().getExtensionFromMimeType(this.sharedMime);
                    if (ext2 == null) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File tmp2 = new File(Uri.decode(this.sharedUri).replace("file://", ""));
                    if (!isSharableFile(tmp2)) {
                        Toast.makeText(this, "Arquivo inválido", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String dir3 = FileUtils.getDownloadDirectory(this);
                    File newDir2 = new File(dir3);
                    File downloadDir2 = newDir2;
                    newDir2.mkdirs();
                    File newFile2 = new File(downloadDir2, String.format("%s_%d.%s", new Object[]{nick, Long.valueOf(AppContext.instance.getServerTime()), ext2}));
                    File file3 = tmp2;
                    if (!tmp2.getPath().startsWith(dir3)) {
                        try {
                            FileUtils.copyFile(tmp2, newFile2);
                            file3 = newFile2;
                        } catch (IOException e9) {
                            e9.printStackTrace();
                            return;
                        }
                    }
                    ChatMessage message3 = new ChatMessage();
                    message3.timestamp = AppContext.instance.getServerTime();
                    message3.direction = 1;
                    message3.targetUser = nick;
                    message3.isGroup = isGroup;
                    message3.mediaUri = file3.getPath();
                    message3.mediaSize = (int) file3.length();
                    message3.mediaType = 5;
                    message3.mediaDownloaded = true;
                    message3.message = file3.getName();
                    message3.sender = this.controller.getNickname();
                    message3.saveToDatabase();
                    this.controller.sendMessage(message3, false);
                    try {
                        openPrivateMessage(nick, isGroup);
                    } catch (Exception e10) {
                        e10.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches the controller and builds the listener before anything else. finish() does not leave
     * onCreate, so the lines after each finish call still run, and so does subclass code placed
     * after super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.stopDelay = 5000L;
        this.controller = AppContext.instance;
        this.listener = createListener();
        if (this.controller.channelMode.equals(AppContext.ChannelMode.TRANSMISSION)) {
            this.stopDelay = 300000L;
        }
        // The screen closes when MyHeartJni.loadFailed is 1, and also when login is required but
        // nobody is logged in.
        if (MyHeartJni.loadFailed == 1) {
            finish();
        }
        if (this.requireLogin && !this.controller.isLoggedIn()) {
            finish();
        }
    }

    /**
     * A kept listener is removed only here, pairing with its single add on the first resume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.keepListener) {
            this.controller.removeListener(this.listener);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A new Timer is made on every pause and stored in the controller, where the next onResume of
     * any screen cancels both it and its task. With the default 5000 ms, a pause followed by a
     * resume within five seconds means the FlushTask never runs.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onPause() {
        this.resumed = false;
        super.onPause();
        // schedule the background task once the stop delay has passed
        AppContext appContext = this.controller;
        long delay = this.stopDelay;
        appContext.backgroundTimer = new Timer();
        FlushTask flushTask = new FlushTask(appContext);
        appContext.backgroundTask = flushTask;
        appContext.backgroundTimer.schedule(flushTask, delay);
        // A per-resume listener is removed here, so a paused screen stops getting controller
        // events until it resumes.
        if (!this.keepListener) {
            this.controller.removeListener(this.listener);
        }
    }

    /**
     * Empty here for subclasses to override.
     */
    public void onResumeHook() {
    }

    @Override
    public void onResume() {
        // Cancelling the task and timer stored by onPause stops a pending flush when this or
        // another screen returns before stopDelay ends.
        super.onResume();
        AppContext appContext = this.controller;
        TimerTask backgroundTask = appContext.backgroundTask;
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
        Timer backgroundTimer = appContext.backgroundTimer;
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }
        // Runs only when the app was marked as in background: it cancels the pending media stop,
        // tells each non-null controller listener that the app is in the foreground, resumes the
        // YouTube player and clears the flag.
        if (appContext.inBackground) {
            if (AppContext.debugEnabled) {
                Log.d("STOPMEDIAATBACKGROUND", "onAppForeground::removeCallbacks(onStopChannelMediaRunnable)");
            }
            appContext.mediaHandler.removeCallbacks(appContext.stopMediaRunnable);
            // Iterating while holding the list's own lock keeps code that also synchronizes on it
            // from changing the list during the loop.
            synchronized (appContext.controllerListeners) {
                if (!appContext.controllerListeners.isEmpty()) {
                    for (ControllerListener controllerListener : appContext.controllerListeners) {
                        if (controllerListener != null) {
                            controllerListener.onAppForeground();
                        }
                    }
                }
            }
            // Any exception from resuming the player, a null player included, is ignored.
            try {
                appContext.youtubePlayer.resume();
            } catch (Exception e) {
            }
            AppLog.log("MyIPTVController", "onAppForeground");
            appContext.inBackground = false;
        }
        // Set before the preference checks below, so those checks compare against this activity's
        // own class.
        this.controller.currentActivity = this;
        if (this.requireLogin && this.controller.isLoggedIn()) {
            AppContext serviceContext = this.controller;
            // The service is started and bound only once per binding. On API 26 and later it must
            // be started as a foreground service.
            if (!serviceContext.serviceBound) {
                Intent serviceIntent = new Intent(serviceContext.context, MyMainService.class);
                if (Build.VERSION.SDK_INT >= 26) {
                    serviceContext.context.startForegroundService(serviceIntent);
                } else {
                    serviceContext.context.startService(serviceIntent);
                }
                serviceContext.context.bindService(serviceIntent, serviceContext.serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // A kept listener is added only on the first resume, while a per-resume listener is added
        // on every resume, matching the removals in onDestroy and onPause.
        if (!this.firstResume) {
            if (this.keepListener) {
                this.controller.addListener(this.listener);
            }
            this.firstResume = true;
        }
        if (!this.keepListener) {
            this.controller.addListener(this.listener);
        }
        // A new sync starts only when none is running or waiting.
        if (this.checkOnResume && !this.controller.syncRunning && !this.controller.syncPending) {
            this.controller.startSync();
        }
        // The keys read below are one-shot requests. Each one is removed after it is handled, so it
        // fires only once.
        SharedPreferences prefs = getSharedPreferences("MyIPTVPrefsFile", MODE_PRIVATE);
        // Opens the chat for the stored name unless the device is a TV tuner.
        String name = prefs.getString("open_privmsg", null);
        if (!(name == null || name.isEmpty() || this.controller.settings.isTvTuner)) {
            // Because currentActivity was just set to this, the test is on this activity's own
            // class: if it is one of the five conversation, profile or notification screens it
            // finishes, and the chat screen is then started in a new task.
            if (!(this.controller.currentActivity == null || (!this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyPrivateMessageActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyConversationListActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyGroupProfileActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(ProfileActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName())))) {
                finish();
            }
            Intent intent = new Intent(this, MyPrivateMessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_TARGET_USER", name);
            // The chat opens only for a logged-in user, but the key is removed and the tab 2
            // broadcast is sent in either case.
            if (this.controller.isLoggedIn()) {
                startActivity(intent);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("open_privmsg");
            editor.apply();
            Intent broadcast = new Intent("SET_CONVERSATION_TAB");
            broadcast.putExtra("EXTRA_TAB", 2);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        // Uses the same class test as above; the tab 2 broadcast is sent only when logged in.
        if (prefs.getBoolean("open_conversations", false) && !this.controller.settings.isTvTuner) {
            if (!(this.controller.currentActivity == null || (!this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyPrivateMessageActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyConversationListActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyGroupProfileActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(ProfileActivity.class.getCanonicalName()) && !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName())))) {
                finish();
            }
            // The flag is removed once handled, so it does not trigger again on the next resume.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("open_conversations");
            editor.apply();
            Intent broadcast = new Intent("SET_CONVERSATION_TAB");
            broadcast.putExtra("EXTRA_TAB", 2);
            if (this.controller.isLoggedIn()) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            }
        }
        // This screen finishes when it is itself the notification list, then a fresh list is
        // started in a new task for a logged-in user.
        if (prefs.getBoolean("open_friends_notificationss", false)) {
            if (!(this.controller.currentActivity == null || !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName()))) {
                finish();
            }
            Intent intent = new Intent(this, MyNotificationListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (this.controller.isLoggedIn()) {
                startActivity(intent);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("open_friends_notificationss");
            editor.apply();
        }
        // Handled the same way as the key above.
        if (prefs.getBoolean("open_notifications", false)) {
            if (!(this.controller.currentActivity == null || !this.controller.currentActivity.getClass().getCanonicalName().equalsIgnoreCase(MyNotificationListActivity.class.getCanonicalName()))) {
                finish();
            }
            Intent intent = new Intent(this, MyNotificationListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (this.controller.isLoggedIn()) {
                startActivity(intent);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("open_notifications");
            editor.apply();
        }
        // Copies the share fields into this activity's members and opens the user picker with
        // request code 1007, and onActivityResult later reads those members. All six keys are
        // removed whether or not a user is logged in, so a share found while logged out is
        // dropped.
        if (prefs.getBoolean("action_send", false)) {
            if (this.controller.isLoggedIn()) {
                this.sharedMime = prefs.getString("mime", null);
                this.sharedText = prefs.getString("shared_text", null);
                this.sharedUri = prefs.getString("shared_uri", null);
                this.sharedUris = prefs.getStringSet("shared_uris", null);
                // With no text and no URI there is nothing to share, so only a failure toast
                // appears.
                if (this.sharedText == null && this.sharedUri == null && this.sharedUris == null) {
                    Toast.makeText(this, "O compartilhamento falhou!", Toast.LENGTH_SHORT).show();
                } else {
                    Intent share = new Intent(this, MyUserListActivity.class);
                    share.putExtra("EXTRA_TYPE", 5);
                    share.putExtra("ACTION_CHOSE", true);
                    startActivityForResult(share, 1007);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("action_send");
            editor.remove("mime");
            editor.remove("shared_text");
            editor.remove("shared_uri");
            editor.remove("shared_uris");
            editor.apply();
        }
        // The key is removed before the dialog is shown, so the dialog appears once and not again
        // on the next resume.
        if (prefs.getBoolean("invalid_group_invite", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("invalid_group_invite");
            editor.apply();
            this.alertDialog = new AlertDialog.Builder(this).setMessage(R.string.invalid_group_token).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        }
        // Reopens the controller's SIP channel through openChannel, except in TRANSMISSION or
        // EXIT_TRANSMISSION mode.
        if (this.controller.sipChannel != null && this.controller.isLoggedIn() && this.controller.channelMode != AppContext.ChannelMode.TRANSMISSION && this.controller.channelMode != AppContext.ChannelMode.EXIT_TRANSMISSION) {
            openChannel(this.controller.sipChannel);
        }
        // Restores the player from the state kept in the controller, without animation, or removes
        // any leftover fragment and clears showingPlayer.
        if (this.controller.showingPlayer) {
            showPlayerFragment(this.controller.playerHideBottomLayout, this.controller.playerBuffering, this.controller.playerLoaded, this.controller.playerUrl, false);
        } else {
            hideFragment(false);
        }
        this.resumed = true;
    }

    /**
     * Configures a Permission helper with the listener, the permission names, a button that leads
     * to settings and texts from string resources, and uses PermissionActivity as its activity
     * class before starting the check.
     */
    public void requestPermissions(PermissionListener listener, String... permissionNames) {
        Permission permission = new Permission(this);
        permission.setPermissionListener(listener).setPermissions(permissionNames).setGotoSettingButton(true).setDeniedMessage(getResources().getString(R.string.permission_denied)).setRationaleConfirmText(getResources().getString(R.string.permission_confirm_button_text)).setDeniedCloseButtonText(getResources().getString(R.string.permission_close_button_text)).setSettingMsgButton(getResources().getString(R.string.permission_setting_button_text)).setActivityClass(PermissionActivity.class);
        permission.check();
    }

    /**
     * Accepts a file whose canonical path lies outside the app's data directory; inside it, only
     * files under the download or temp directory pass. Canonical paths resolve ".." and symbolic
     * links first, so downloadDir/../x is judged by where it really points. Any IOException
     * rejects the file.
     */
    private boolean isSharableFile(File file) {
        try {
            String path = file.getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Adding the separator keeps a sibling such as dataDir + "2" from counting as inside;
            // the data directory itself counts as inside.
            if (!path.equals(dataDir) && !path.startsWith(dataDir + File.separator)) {
                return true;
            }
            for (String dir : new String[]{FileUtils.getDownloadDirectory(this), FileUtils.getTempDirectory(this)}) {
                String base = new File(dir).getCanonicalPath();
                // The base directory itself does not match; only entries below it pass.
                if (path.startsWith(base + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a video to a target. A path that starts with the temp directory is used where it is;
     * any other file is copied there under a name made from the nickname and the server time. A
     * source whose absolute path contains myiptv_transcode_file is deleted after a successful
     * copy.
     */
    public void sendVideoFile(String videofilePath, String target, boolean isGroup) {
        File newFile;
        File file = new File(videofilePath);
        String dir = FileUtils.getTempDirectory(this);
        File newFile2 = new File(dir);
        File downloadDir = newFile2;
        newFile2.mkdirs();
        newFile2 = new File(downloadDir, String.format("%s_%d.%s", new Object[]{this.controller.getNickname(), Long.valueOf(AppContext.instance.getServerTime()), ".mp4"}));
        if (videofilePath.startsWith(dir)) {
            newFile = file;
        } else {
            try {
                FileUtils.copyFile(file, newFile2);
                if (file.getAbsolutePath().contains("myiptv_transcode_file")) {
                    file.delete();
                }
                newFile = newFile2;
            } catch (IOException e) {
                e.printStackTrace();
                newFile = newFile2;
            }
        }
        // The duration and size are read from the file recorded in the message, and then the chat
        // with the target is opened.
        int mediaDuration = FileUtils.getDuration(newFile);
        ChatMessage message = new ChatMessage();
        message.timestamp = AppContext.instance.getServerTime();
        message.direction = 1;
        message.targetUser = target;
        message.isGroup = isGroup;
        message.mediaUri = newFile.getPath();
        message.mediaSize = (int) newFile.length();
        message.mediaType = 3;
        message.mediaDuration = mediaDuration;
        message.mediaDownloaded = true;
        message.message = newFile.getName();
        message.sender = this.controller.getNickname();
        message.saveToDatabase();
        this.controller.sendMessage(message, false);
        try {
            openPrivateMessage(target, isGroup);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Makes a new fragment on each call and replaces whatever fills the activity's content root;
     * playMediaInfoAnimation chooses the slide animation. Errors are printed and ignored, leaving
     * fragment set to the new instance.
     */
    public void showPlayerFragment(boolean hideBottomLayout, boolean isBuffering, boolean isPlayerLoaded, String url, boolean playMediaInfoAnimation) {
        try {
            this.fragment = SponsorDialogFragment.newInstance(hideBottomLayout, isBuffering, isPlayerLoaded, url);
            if (playMediaInfoAnimation) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                transaction.replace(android.R.id.content, this.fragment);
                transaction.commit();
            } else {
                FragmentTransaction transaction2 = getSupportFragmentManager().beginTransaction();
                transaction2.replace(android.R.id.content, this.fragment);
                transaction2.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onStopPlayback() {
    }

    public void onSessionReady() {
    }

    public void onChannelListAttached(MyMainActivity.ListTabCallback channelList) {
    }
}
