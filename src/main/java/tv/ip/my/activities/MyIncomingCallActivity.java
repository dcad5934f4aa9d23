/*
 * Shows a full-screen prompt for an incoming call invite stored in the chat database. It rings and
 * then answers the call, ends it, or lets it time out after 30 seconds. onCreate loads the invite
 * from the id extra and acts at once on an "answer" or "close" action. Otherwise it fills in the
 * caller and group views, wires up the buttons, starts the timeout, takes ring audio focus, loops
 * the default ringtone and registers a local "CALL_CANCEL" receiver. Calls that end go through
 * endCall or answerCall, and the shared callHandled flag makes later end or answer requests do
 * nothing. onDestroy undoes the timer, player, notification and receiver.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import app.ui.listeners.BaseActivity2;
import app.ui.listeners.IncomingCallCallback;
import app.chat.ContextEventListener;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.database.ChatDatabase;
import app.channel.model.CallInvite;
import app.channel.model.GroupInfo;
import app.channel.model.User;
import app.media.Notification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public class MyIncomingCallActivity extends BaseActivity2 {

    public static final int PLACEHOLDER_FLAG = 0;

    public TextView nameView, infoView;
    public AppImageView avatarView, groupAvatarView;
    public TextView groupNameView;
    public View groupAvatarHolder;
    public ImageButton answerButton, answerAudioButton, rejectButton;

    /**
     * The player loops the default ringtone from onCreate until onDestroy releases it.
     */
    public MediaPlayer ringtonePlayer;
    public Vibrator vibrator;

    /**
     * inviteId comes from the EXTRA_INVITE_ID extra, and invite is the database record found for
     * it.
     */
    public String inviteId;
    public User peer;
    public CallInvite invite;

    public Handler timeoutHandler;
    public AudioManager audioManager;
    /**
     * The same listener object is passed to both requestAudioFocus and abandonAudioFocus.
     */
    public AudioManager.OnAudioFocusChangeListener focusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both flags are set before super.onCreate runs, so any use of them there already sees
        // these values.
        checkOnResume = false;
        this.keepListener = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_incoming_call);

        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(AppContext.resolveColor(this, R.color.black));

        Intent callIntent = getIntent();
        callIntent.getData();
        this.inviteId = callIntent.getStringExtra("EXTRA_INVITE_ID");
        this.invite = ChatDatabase.instance.getInviteById(this.inviteId);

        // An unknown or absent invite id closes the screen before anything rings or is registered.
        // onDestroy copes with the unset fields through its null checks and try blocks.
        if (invite == null) {
            finish();
            return;
        }

        // The screen is woken and shown over the lock screen only if microphone permission, and
        // camera permission for a video call, are already held.
        boolean hasPermissions = true;
        hasPermissions &= Permission.hasPermission(this, Manifest.permission.RECORD_AUDIO);
        // call mode 3 is a video call
        if (this.invite.callMode == 3) {
            hasPermissions &= Permission.hasPermission(this, Manifest.permission.CAMERA);
        }
        if (hasPermissions) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Notification actions skip the whole UI setup, ringtone and timer. "answer" goes through
        // the permission request, and "close" ends the call as missed.
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("answer")) {
                requestPermissionsAndAnswer();
                return;
            } else if (action.equals("close")) {
                endCall(true, false);
                return;
            }
        }

        this.peer = ChatDatabase.instance.getUser(this.invite.source);
        // If the caller is unknown locally, a bare User is built from the source id so that the
        // nick and display name can still be read below.
        if (this.peer == null) this.peer = new User(this.invite.source);

        this.answerButton = findViewById(R.id.btn_answer_call);
        this.answerAudioButton = findViewById(R.id.btn_answer_call_audio_only);
        this.rejectButton = findViewById(R.id.btn_reject_call);
        this.nameView = findViewById(R.id.txt_name);
        this.infoView = findViewById(R.id.txt_info);
        this.avatarView = findViewById(R.id.img_avatar);
        this.groupAvatarView = findViewById(R.id.img_group_avatar);
        this.groupAvatarHolder = findViewById(R.id.img_group_avatar_holder);
        this.groupNameView = findViewById(R.id.txt_group_name);
        TextView callLabel = findViewById(R.id.txt_label);

        // call mode 2 is an audio call, 3 a video call
        if (invite.callMode == 2) {
            callLabel.setText(R.string.audio_call_label);
        } else if (invite.callMode == 3) {
            callLabel.setText(R.string.video_call_label);
        } else {
            callLabel.setVisibility(View.GONE);
        }

        this.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getUserThumbUrl(this.peer.nick)));

        // For group calls, the group name first comes from the cached GroupInfo and is then
        // replaced by the "name" from the server profile once that arrives.
        if (this.invite.isGroupCall) {
            this.groupAvatarView.setImageURI(Uri.parse(AppContext.instance.settings.getGroupThumbUrl(invite.group)));
            this.groupAvatarHolder.setVisibility(View.VISIBLE);
            this.groupAvatarView.setVisibility(View.VISIBLE);

            GroupInfo groupInfo = ChatDatabase.instance.getGroup(invite.group);
            if (groupInfo != null) {
                this.groupNameView.setText(String.format("%s: %s", getString(R.string.Group), groupInfo.ownerId));
                this.groupNameView.setVisibility(View.VISIBLE);
            }

            this.controller.servicesController.getGroupProfile(invite.group, false, new JsonResponseCallback() {
                @Override
                public void onResponseSuccess(Object response, Notification.NotificationType notificationType) throws JSONException {

                    // A missing "body" or "name" throws JSONException out of this callback, and
                    // the view is left as it was.
                    JSONObject json = (JSONObject) response;
                    JSONObject body = json.getJSONObject("body");
                    final String groupName = body.getString("name");

                    if (body.has("id") && body.getString("id") != null) {
                        // The callback may run off the main thread, so the view update is posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                groupNameView.setText(String.format("%s: %s", getString(R.string.Group), groupName));
                                groupNameView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }

        String peerName = this.peer.getDisplayName();
        // Falls back to the nick when the display name is null or empty.
        if (peerName == null || peerName.isEmpty()) peerName = this.peer.nick;

        this.nameView.setText(peerName);

        // Only the button for the call mode is shown. Video (3) keeps answerButton and audio (2)
        // keeps answerAudioButton. Any other mode hides both and leaves only reject. Either button
        // goes through requestPermissionsAndAnswer, which picks the permissions to ask for from
        // callMode.
        if (this.answerButton != null) {
            if (this.invite.callMode == 3) {
                this.answerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissionsAndAnswer();
                    }
                });
            } else {
                this.answerButton.setVisibility(View.GONE);
            }
        }

        if (this.answerAudioButton != null) {
            if (this.invite.callMode == 2) {
                this.answerAudioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissionsAndAnswer();
                    }
                });
            } else {
                this.answerAudioButton.setVisibility(View.GONE);
            }
        }

        if (this.rejectButton != null) {
            this.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejecting ends the call with showMissed true, so the invite is also marked
                    // in the database.
                    endCall(true, false);
                }
            });
        }

        if (this.peer.isStale()) {
            // A stale caller profile is refreshed in the background, and the callback is given
            // this activity.
            IncomingCallCallback callback = new IncomingCallCallback(this);
            AppContext.instance.servicesController.getUserProfile(this.peer.nick, callback);
        }

        //30 seconds max to answer
        this.timeoutHandler = new Handler();
        // The runnable fires after 30000 ms unless endCall, answerCall or onDestroy removes it
        // first.
        this.timeoutHandler.postDelayed(this.timeoutRunnable, 30 * 1000);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };

        final int NOTIFY_ID = 997;

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any notification posted under id 997 before the prompt starts ringing.
        if (notificationManager != null) notificationManager.cancel(NOTIFY_ID);

        try {
            // Asks for transient focus on the ring stream. If this fails, the error is only logged
            // and ringing is still tried.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Uri ringtoneSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringtonePlayer.setDataSource(this, ringtoneSound);
            // prepare() is synchronous here. An IOException from any step leaves the player
            // unstarted, but onDestroy still releases it.
            ringtonePlayer.prepare();
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //listens for cancellations of the call while the popup is open
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(cancelReceiver,
                        new IntentFilter("CALL_CANCEL"));
    }

    /**
     * A cancel broadcast ends the call and always passes clearRemoteCallIntent as true. An absent
     * EXTRA_CANCEL reads as false, so the call is not shown as missed. Because endCall checks
     * callHandled, a cancel that arrives after answering or rejecting does nothing.
     */
    public BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isMissedCall = intent.getBooleanExtra("EXTRA_CANCEL", false);
                endCall(isMissedCall, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Skips the call if an answer or end is already under way. Otherwise it ends without marking
     * the invite, then reports a missed call for the caller through the controller.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (callHandled) return;
            endCall(false, false);
            controller.notifyMissed(invite.source);
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Each cleanup step has its own try block, so one failure does not skip the rest. The
        // receiver is unregistered last.
        try {
            if (this.timeoutHandler != null) timeoutHandler.removeCallbacks(this.timeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.ringtonePlayer != null) {
                try {
                    this.ringtonePlayer.release();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (vibrator.hasVibrator()) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification is keyed by the hash code of the invite channel, the same key that
            // answerCall cancels.
            notificationManager.cancel(invite.channel.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(this.cancelReceiver);
    }

    /**
     * Set to true by endCall and requestPermissionsAndAnswer. The permission-denied listeners set
     * it back to false so that their endCall call is not skipped.
     */
    public boolean callHandled = false;

    /**
     * Runs at most once per prompt. It stops the timer, gives up audio focus, ends the call
     * session, clears the wake flags, marks the invite when showMissed is set, and finishes. When
     * showMissed is false, for example on timeout or a busy notice, the invite status is not
     * touched.
     */
    public final void endCall(boolean showMissed, boolean clearRemoteCallIntent) {

        if (this.callHandled) {
            return;
        }

        this.callHandled = true;

        try {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            audioManager.abandonAudioFocus(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppContext.instance.endCallSession(showMissed, clearRemoteCallIntent);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (showMissed) {
            try {
                ChatDatabase.instance.updateInviteStatus(invite.callId, 3);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        finish();

        // With no channel state loaded, it loads the state and starts MyInitActivity with the
        // launcher category and MAIN action, so that activity handles it like an app launch.
        if (controller.channelMode == AppContext.ChannelMode.UNKNOW) {
            controller.loadState();
            Intent intent = new Intent(this, MyInitActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * requestPermissionsAndAnswer has already set callHandled, so a denial clears it first to let
     * endCall run. The call then ends unmarked and a missed call is reported. A grant answers as
     * audio only.
     */
    public PermissionListener audioPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            callHandled = false;
            endCall(false, false);
            controller.notifyMissed(invite.source);
        }

        @Override
        public void onPermissionGranted() {
            answerCall(MyIncomingCallActivity.this, true);
        }
    };

    /**
     * Same flow for camera plus microphone. A grant answers with video enabled, and any denial
     * ends the call as a missed one.
     */
    public PermissionListener audioVideoPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            callHandled = false;
            endCall(false, false);
            controller.notifyMissed(invite.source);
        }

        @Override
        public void onPermissionGranted() {
            answerCall(MyIncomingCallActivity.this, false);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CALLNTOTIFICATIONLOG", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CALLNTOTIFICATIONLOG", "onPause");
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        String action = intent.getAction();

        if (action == null) return;

        if (action.equals("answer")) {
            requestPermissionsAndAnswer();
        } else if (action.equals("close")) {
            endCall(true, false);
        }
    }

    /**
     * Marking the call as handled first makes double taps, the timeout, cancels and back presses
     * do nothing while the permission request is open. Mode 2 asks only for the microphone, and
     * any other mode also asks for the camera.
     */
    public final void requestPermissionsAndAnswer() {
        if (this.callHandled) return;
        this.callHandled = true;
        if (this.invite.callMode == 2) {
            requestPermissions(this.audioPermissionListener, Manifest.permission.RECORD_AUDIO);
        } else {
            requestPermissions(this.audioVideoPermissionListener, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
    }

    /**
     * Static, and acts only on the given activity. It does not check callHandled, so callers reach
     * it only after a permission grant. The order is: close the call log, set the audio and video
     * mode, cancel the notification, stop the timer, leave audio focus, end the session, save the
     * password, mark and remove the invite, open the channel and finish.
     */
    public static void answerCall(MyIncomingCallActivity activity, boolean audioOnly) {

        Log.d("CALLLOGCLOSE", "MyIncomingCallActivity.answerCall()");
        activity.controller.closeCallLog();

        AppContext appContext = AppContext.instance;
        appContext.audioOnly = audioOnly;
        // audioOnly true gives videoEnabled false, and the reverse.
        appContext.videoEnabled = !audioOnly;

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(activity.invite.channel.hashCode());
        try {

            if (activity.timeoutHandler != null)
                activity.timeoutHandler.removeCallbacks(activity.timeoutRunnable);

            activity.infoView.setText("Aguarde...");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            activity.audioManager.abandonAudioFocus(activity.focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppContext.instance.endCallSession(false, false);

        // The invite password is stored as "last_password" in the private prefs file. apply()
        // writes it in the background.
        SharedPreferences.Editor editor = activity.getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).edit();
        String lastPass = activity.invite.password;
        editor.putString("last_password", lastPass);
        editor.apply();

        if (activity.controller.channelMode == AppContext.ChannelMode.UNKNOW) {
            activity.controller.loadState();
        }

        try {
            // Uses the same status value as the missed path in endCall.
            ChatDatabase.instance.updateInviteStatus(activity.invite.callId, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.controller.removeCallInvite(activity.invite.channel);

        // The channel is opened before finish. The ringtone keeps playing until finishing leads to
        // onDestroy, which releases the player.
        activity.openChannel(activity.invite.channel);

        activity.finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a reject, so the call ends as missed.
        endCall(true, false);
    }

    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {

            @Override
            public void onShowPlayer(boolean mobileContentAccepted, boolean vpnAddressChanged, boolean restart, String address) {
                showPlayerFragment(mobileContentAccepted, vpnAddressChanged, restart, address, true);
            }

            // A case-insensitive "USERBUSY" prefix from this caller ends the prompt without
            // marking the invite. A null message or sender is caught and logged.
            @Override
            public void onNotification(Notification notification) {
                try {
                    if (notification.message.toLowerCase().startsWith("USERBUSY".toLowerCase())) {
                        if (notification.sender.equalsIgnoreCase(invite.source)) {
                            endCall(false, false);
                        }
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            }
        };
    }

}
