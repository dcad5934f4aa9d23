/*
 * Shows a one-to-one or group chat screen around a PrivateMessageFragment, and fills the toolbar
 * title, subtitle, avatar and call buttons from ChatDatabase. A ContextEventListener built in
 * createListener keeps those views current. onCreate reads the target from the intent extras,
 * decides whether it is a group, builds or reuses the fragment, and wires the profile and call
 * buttons. onResume refreshes the header and stores the target in controller.channelId, which
 * onPause clears. A call button opens a confirm dialog, then a permission request whose listener
 * sets controller.audioOnly and starts the call. Once registerProximitySensor has run, proximity
 * readings blank the screen while something is near and restore it when far.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.database.ChatDatabase;
import chat.fragment.PrivateMessageFragment;
import chat.fragment.ProfileFragment;
import app.channel.model.ChatMessage;
import app.channel.model.GroupInfo;
import app.channel.model.User;
import app.media.Notification;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.PrivateMessageCallback;

import tv.ip.my.util.AppImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

/**
 * Implements SensorEventListener itself, so registerProximitySensor passes this and
 * unregisterListener(this) removes every sensor registration of this activity.
 */
public class MyPrivateMessageActivity extends BaseActivity2 implements SensorEventListener {
    public static final int NO_REQUEST_CODE;
    public ImageButton audioCallButton;
    /**
     * Permission callbacks are built in the constructor and handed to requestPermissions by the
     * call-button dialogs in onCreate.
     */
    public PermissionListener audioCallPermission;
    public AppImageView avatarView;
    public PrivateMessageFragment chatFragment;
    /**
     * Header title: the group name, or the user's display name with the nick as fallback;
     * recomputed by onResume and onRefresh.
     */
    public String displayName;
    public ImageButton videoCallButton;
    /**
     * Both are intent extras forwarded to the fragment; when initialSendMessage is set it takes
     * precedence, and initialMessage and is_group are not passed.
     */
    public String initialMessage;
    public String initialSendMessage;
    public GroupInfo groupInfo;
    /**
     * Starts from the EXTRA_IS_GROUP extra, but onCreate forces it true whenever ChatDatabase
     * holds a group with the target id; most callbacks branch on it.
     */
    public boolean isGroup;
    public TextView titleView;
    public TextView subtitleView;
    /**
     * True while the screen is blanked by a near proximity reading, so that consecutive readings
     * of the same kind do not repeat the blank or restore work.
     */
    public boolean isNear = false;
    /**
     * Set by registerProximitySensor and reset by onSensorChanged; each change is logged under the
     * PROXIMITYLOG tag.
     */
    public boolean firstRegisterCall = false;
    public View titleContainer;
    public ImageView onlineBadge;
    public View toolBar;
    public Sensor proximitySensor;
    public SensorManager sensorManager;
    /**
     * Nick or group id of the conversation, from EXTRA_TARGET_USER; onCreate finishes if it is
     * null or empty, so later code treats it as set.
     */
    public String targetUser;
    public PermissionListener videoCallPermission;

    /**
     * Only builds the two permission listeners; views and the fragment do not exist until
     * onCreate.
     */
    public MyPrivateMessageActivity() {
        videoCallPermission = new PermissionListener() {
            // A denial does nothing: no call starts and no message is shown.
            @Override
            public void onPermissionDenied(ArrayList<String> permissions) {
            }

            @Override
            public void onPermissionGranted() {
                // The flag is set before startCall reads the controller; this video listener
                // clears it and the audio listener sets it.
                MyPrivateMessageActivity.this.controller.audioOnly = false;
                MyPrivateMessageActivity myPrivateMessageActivity = MyPrivateMessageActivity.this;
                String target = myPrivateMessageActivity.targetUser;
                // startCall takes a list of targets; this one-element list holds the chat partner
                // or the group id.
                ArrayList<String> targets=new ArrayList<>();
                targets.add(target);
                myPrivateMessageActivity.controller.startCall(myPrivateMessageActivity, targets);
            }
        };
        audioCallPermission = new PermissionListener() {
            @Override
            public void onPermissionDenied(ArrayList<String> permissions) {
            }

            @Override
            public void onPermissionGranted() {
                MyPrivateMessageActivity.this.controller.audioOnly = true;
                MyPrivateMessageActivity myPrivateMessageActivity = MyPrivateMessageActivity.this;
                String target = myPrivateMessageActivity.targetUser;
                ArrayList<String> targets=new ArrayList<>();
                targets.add(target);
                myPrivateMessageActivity.controller.startCall(myPrivateMessageActivity, targets);
            }
        };
    }

    /**
     * GONE rather than INVISIBLE, so the button also frees its toolbar space.
     */
    public final void hideVideoCallButton() {
        this.videoCallButton.setVisibility(View.GONE);
    }

    public final void hideAudioCallButton() {
        this.audioCallButton.setVisibility(View.GONE);
    }

    /**
     * Shows the audio button only when logged in and the button is enabled. onResume enables the
     * buttons only at its end, so calls made earlier in onResume see the enabled state left by the
     * previous resume.
     */
    public final void showAudioCallButton() {
        if (this.controller.loggedIn && this.audioCallButton.isEnabled()) {
            this.audioCallButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses the near state set in onSensorChanged: system UI back, window background white, and
     * the layout root visible again.
     */
    public final void restoreScreen() {
        showSystemUi();
        // The first child of android.R.id.content is the root of the layout inflated by
        // setContentView.
        View rootView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        rootView.getRootView().setBackgroundColor(AppContext.resolveColor(this, R.color.white));
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Other sensor types are ignored; only the proximity sensor is registered in this class.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            this.firstRegisterCall = false;
            Log.d("PROXIMITYLOG", "onSensorChanged: firstCallRegisterProximitySensor: " + this.firstRegisterCall);
            // Readings at or above half the sensor's maximum range count as far. Example: with a
            // maximum range of 5.0, a reading of 5.0 is far and 0.0 is near.
            if (event.values[0] >= event.sensor.getMaximumRange() / 2.0f) {
                Log.d("PROXIMITYLOG", "onSensorChanged: FAR: " + this.isNear);
                if (this.firstRegisterCall) {
                    this.firstRegisterCall = false;
                } else if (this.isNear) {
                    restoreScreen();
                    this.isNear = false;
                    if (this.chatFragment != null) {
                        this.chatFragment.onProximityChanged(false);
                    }
                }
            } else {
                Log.d("PROXIMITYLOG", "onSensorChanged: NEAR: " + this.isNear);
                // Blanks only on the first near reading: black background, hidden content and
                // system UI, then the fragment is told.
                if (!isNear) {
                    View rootView = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
                    rootView.getRootView().setBackgroundColor(AppContext.resolveColor(this, R.color.black));
                    rootView.setVisibility(View.INVISIBLE);
                    hideSystemUi();
                    isNear = true;
                    if (this.chatFragment != null) {
                        this.chatFragment.onProximityChanged(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the channel while the screen is away; onResume sets it again to targetUser.
        this.controller.channelId = null;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onResume() {
        super.onResume();
        // Offered for groups and for users that are not IRM users; the branches below may hide it
        // again.
        if (this.isGroup || !ChatDatabase.instance.isIrmUser(this.targetUser)) {
            showAudioCallButton();
        }
        this.controller.channelId = this.targetUser;
        if (this.isGroup) {
            // The group is reloaded on each resume so that renames and mode changes reach the
            // header.
            this.groupInfo = ChatDatabase.instance.getGroup(this.targetUser);
            String bodyText = this.groupInfo.name;
            this.displayName = bodyText;
            this.titleView.setText(bodyText);
            // Builds a comma-separated list of member names, using the display name when non-null
            // and the nick otherwise. Example: members Ann and Bob give "Ann, Bob", and no
            // separator follows the last member.
            ArrayList<User> values = (ArrayList) ChatDatabase.instance.getGroupMembers(this.targetUser);
            String subTitle_text = "";
            for (User user : values) {
                subTitle_text = subTitle_text.concat(user.getDisplayName() != null ? user.getDisplayName() : user.nick);
                if (values.indexOf(user) < values.size() - 1) {
                    subTitle_text = subTitle_text.concat(", ");
                }
            }
            this.subtitleView.setText(subTitle_text);
            // An empty member list leaves the subtitle's visibility as it was.
            if (subTitle_text.length() > 0) {
                this.subtitleView.setVisibility(View.VISIBLE);
            }

            // Voice input is shown only for groups with canInvite.
            chatFragment.setVoiceInputVisible(groupInfo.canInvite);

            // Broadcast groups get a fixed icon; other groups load their avatar by group id, with
            // the group placeholder set first.
            if (this.groupInfo.broadcastMode) {
                this.avatarView.setImageId(R.drawable.ic_broadcast_message);
            } else {
                this.avatarView.setPlaceholderId(R.drawable.ic_avatar_group_56dp);
                this.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getGroupAvatarUrl(this.groupInfo.id)));
            }
            // Groups with canInvite or broadcast mode get no call buttons. Other groups get audio
            // only, and only when logged in, since showAudioCallButton checks loggedIn.
            if (this.groupInfo.canInvite || this.groupInfo.broadcastMode) {
                hideVideoCallButton();
                hideAudioCallButton();
            } else {
                if (!this.controller.loggedIn) {
                    hideAudioCallButton();
                }
                hideVideoCallButton();
                showAudioCallButton();
            }
        } else {
            User user2 = ChatDatabase.instance.getUser(this.targetUser);
            // For one-to-one chats the title falls back to the nick when the display name is null
            // or empty.
            String displayName = (user2.getDisplayName() == null || user2.getDisplayName().isEmpty()) ? user2.nick : user2.getDisplayName();
            this.displayName = displayName;
            this.titleView.setText(this.displayName);
            // Non-IRM users have their profile fetched through the services controller, with a
            // PrivateMessageCallback bound to this activity. IRM users load their avatar directly
            // from the settings URL for their nick.
            if (!user2.isIrmUser) {
                PrivateMessageCallback callback = new PrivateMessageCallback(this);
                this.controller.servicesController.getUserProfile(this.targetUser, callback);
            } else {
                this.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(user2.nick)));
            }
            // In restricted mode voice input is forced visible for one-to-one chats.
            if (this.controller.settings.restricted) {
                this.chatFragment.setVoiceInputVisible(true);
            }
        }
        // While a call runs or the channel is in TRANSMISSION mode, both call buttons are disabled
        // and hidden. That also turns later showAudioCallButton calls into no-ops until a resume
        // outside that state re-enables them.
        if (this.controller.isInCall() || this.controller.channelMode == AppContext.ChannelMode.TRANSMISSION) {
            this.videoCallButton.setEnabled(false);
            this.audioCallButton.setEnabled(false);
            hideVideoCallButton();
            hideAudioCallButton();
            return;
        }
        // Re-enabling does not show the buttons; visibility stays as the branches above left it.
        this.videoCallButton.setEnabled(true);
        this.audioCallButton.setEnabled(true);
    }

    static {
        NO_REQUEST_CODE = 0;
    }

    @Override
    public void onSessionReady() {
        // Groups keep the avatar set in onResume; for a user, the avatar is reloaded by targetUser
        // once the session is ready.
        if (!this.isGroup) {
            this.avatarView.setImageURI(Uri.parse(this.controller.settings.getUserAvatarUrl(this.targetUser)));
        }
    }

    @Override
    public ContextEventListener createListener() {
        // Each callback forwards to chatFragment or updates the header of this conversation; most
        // first check that the event concerns targetUser.
        return new ContextEventListener(this) {
            @Override
            public void onAudioDownloaded(ChatMessage message) {
                MyPrivateMessageActivity.this.chatFragment.onAudioDownloadCompleted();
            }

            @Override
            public void onMessage(String nick) {
                // Any incoming message, whatever the nick, shows voice input and hides both call
                // buttons.
                MyPrivateMessageActivity.this.chatFragment.setVoiceInputVisible(true);
                MyPrivateMessageActivity.this.hideAudioCallButton();
                MyPrivateMessageActivity.this.hideVideoCallButton();
            }

            @Override
            public void onMasAuthMissing() {
                MyPrivateMessageActivity.this.onMasAuthMissing();
            }

            @Override
            public void onMediaMissing(ChatMessage message) {
                // The fragment is told the download is over even when no dialog follows.
                MyPrivateMessageActivity.this.chatFragment.onAudioDownloadCompleted();
                if (message.notifyMissing) {
                    // The title defaults to the generic file title; each of the three checked
                    // mediaType values picks its own title instead.
                    int alertTitle = R.string.file_missing_dialog_title;
                    if (message.mediaType == 1) {
                        alertTitle = R.string.image_missing_dialog_title;
                    } else if (message.mediaType == 3) {
                        alertTitle = R.string.video_missing_dialog_title;
                    } else if (message.mediaType == 5) {
                        alertTitle = R.string.document_missing_dialog_title;
                    }
                    AlertDialog missingDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this).setTitle(alertTitle).setMessage(R.string.file_missing_dialog_text).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                    // The dialog is built in any case but shown only while the activity is alive,
                    // since showing a dialog on a finishing activity can throw.
                    if (!MyPrivateMessageActivity.this.isFinishingOrDestroyed()) {
                        missingDialog.show();
                    }
                }
            }

            @Override
            public void onOpenGraphResult(String id, String title, String description, String imageUrl) {
                MyPrivateMessageActivity.this.chatFragment.onOpenGraphParsed(id, title, description, imageUrl);
            }

            @Override
            public void onChatNotification(Notification notification) {
                // Only chat notifications without a message body are forwarded. Outgoing ones must
                // be addressed to targetUser and incoming ones sent by it; otherwise, an unread
                // notification addressed to targetUser is still forwarded.
                if (notification.type == Notification.NotificationType.NOTIFICATION_CHAT && notification.message == null) {
                    if ((notification.outgoing && notification.targetUser.equalsIgnoreCase(MyPrivateMessageActivity.this.targetUser)) || (!notification.outgoing && notification.sender.equalsIgnoreCase(MyPrivateMessageActivity.this.targetUser))) {
                        MyPrivateMessageActivity.this.chatFragment.onNotification(notification);
                    } else if (notification.unread && notification.targetUser != null && notification.targetUser.equalsIgnoreCase(MyPrivateMessageActivity.this.targetUser)) {
                        MyPrivateMessageActivity.this.chatFragment.onNotification(notification);
                    }
                }
                // CTCP control messages: PRIVMSGERROR is checked first and passes status 1 for the
                // notification id. TYPING and RECORDING are shown only in one-to-one chats and
                // only when sent by the partner.
                if (notification.type == Notification.NotificationType.NOTIFICATION_CTCP) {
                    if (notification.message.contains("PRIVMSGERROR")) {
                        MyPrivateMessageActivity.this.chatFragment.updateMessageStatus(notification.id, 1, false);
                    } else if (notification.message.contains("TYPING")) {
                        if (!MyPrivateMessageActivity.this.isGroup && notification.sender.equalsIgnoreCase(MyPrivateMessageActivity.this.targetUser)) {
                            // The state is the second space-separated word, compared ignoring
                            // case. Example: "TYPING start" splits into TYPING and start, so the
                            // subtitle reads typing.
                            String[] typingParts = notification.message.split(" ");
                            if (typingParts[1].equalsIgnoreCase("start")) {
                                MyPrivateMessageActivity.this.subtitleView.setVisibility(View.VISIBLE);
                                MyPrivateMessageActivity.this.subtitleView.setText(MyPrivateMessageActivity.this.getString(R.string.typing));
                            } else if (typingParts[1].equalsIgnoreCase("stop")) {
                                MyPrivateMessageActivity.this.subtitleView.setText(MyPrivateMessageActivity.this.getString(R.string.online));
                                // On stop the subtitle returns to online and copies the badge's
                                // visibility, so it stays visible only if the partner is shown as
                                // online.
                                MyPrivateMessageActivity.this.subtitleView.setVisibility(MyPrivateMessageActivity.this.onlineBadge.getVisibility());
                            }
                        }
                    } else if (notification.message.contains("RECORDING")) {
                        if (!MyPrivateMessageActivity.this.isGroup && notification.sender.equalsIgnoreCase(MyPrivateMessageActivity.this.targetUser)) {
                            // Same parsing as for TYPING: "RECORDING stop" yields stop as the
                            // second word.
                            String[] recordingParts = notification.message.split(" ");
                            if (recordingParts[1].equalsIgnoreCase("start")) {
                                MyPrivateMessageActivity.this.subtitleView.setVisibility(View.VISIBLE);
                                MyPrivateMessageActivity.this.subtitleView.setText(MyPrivateMessageActivity.this.getString(R.string.recording));
                            } else if (recordingParts[1].equalsIgnoreCase("stop")) {
                                MyPrivateMessageActivity.this.subtitleView.setText(MyPrivateMessageActivity.this.getString(R.string.online));
                                MyPrivateMessageActivity.this.subtitleView.setVisibility(MyPrivateMessageActivity.this.onlineBadge.getVisibility());
                            }
                        }
                    }
                }
            }

            @Override
            public void onShowPlayer(boolean videoOnly, boolean fullScreen, boolean isConnected, String title) {
                // The last argument is fixed to true for every player opened from this screen.
                MyPrivateMessageActivity.this.showPlayerFragment(videoOnly, fullScreen, isConnected, title, true);
            }

            @Override
            public void onUserOnline(String nick) {
                if (MyPrivateMessageActivity.this.isGroup) {
                    return;
                }
                // The nick is compared ignoring case.
                if (MyPrivateMessageActivity.this.targetUser.equalsIgnoreCase(nick)) {
                    if (ChatDatabase.instance.isIrmUser(MyPrivateMessageActivity.this.targetUser)) {
                        MyPrivateMessageActivity.this.chatFragment.setInputEnabled(true);
                    }
                    // If the local user is mid-typing or mid-recording, the START event is sent
                    // again so the partner, now back online, sees the indicator. Example: the
                    // format yields "TYPING START".
                    if (MyPrivateMessageActivity.this.chatFragment.isTyping) {
                        MyPrivateMessageActivity.this.controller.sendChatEvent(String.format("%s START", new Object[]{"TYPING"}), MyPrivateMessageActivity.this.targetUser, false);
                    }
                    if (MyPrivateMessageActivity.this.chatFragment.isRecording) {
                        MyPrivateMessageActivity.this.controller.sendChatEvent(String.format("%s START", new Object[]{"RECORDING"}), MyPrivateMessageActivity.this.targetUser, false);
                    }
                    MyPrivateMessageActivity.this.onlineBadge.setVisibility(View.VISIBLE);
                    MyPrivateMessageActivity.this.subtitleView.setVisibility(View.VISIBLE);
                    MyPrivateMessageActivity.this.subtitleView.setText(MyPrivateMessageActivity.this.getString(R.string.online));
                }
            }

            @Override
            public void onRefresh() {
                // Only groups are refreshed. The header is rebuilt the same way as in onResume,
                // and audio is offered again only when the group has neither canInvite nor
                // broadcast mode.
                if (MyPrivateMessageActivity.this.isGroup) {
                    MyPrivateMessageActivity.this.groupInfo = ChatDatabase.instance.getGroup(MyPrivateMessageActivity.this.targetUser);
                    MyPrivateMessageActivity.this.displayName = MyPrivateMessageActivity.this.groupInfo.name;
                    MyPrivateMessageActivity.this.titleView.setText(MyPrivateMessageActivity.this.displayName);
                    ArrayList<User> values = (ArrayList) ChatDatabase.instance.getGroupMembers(MyPrivateMessageActivity.this.targetUser);
                    String subTitle_text = "";
                    for (User user : values) {
                        subTitle_text = subTitle_text.concat(user.getDisplayName() != null ? user.getDisplayName() : user.nick);
                        if (values.indexOf(user) < values.size() - 1) {
                            subTitle_text = subTitle_text.concat(", ");
                        }
                    }
                    MyPrivateMessageActivity.this.subtitleView.setText(subTitle_text);
                    if (subTitle_text.length() > 0) {
                        MyPrivateMessageActivity.this.subtitleView.setVisibility(View.VISIBLE);
                    }
                    MyPrivateMessageActivity.this.chatFragment.setVoiceInputVisible(MyPrivateMessageActivity.this.groupInfo.canInvite);
                    if (MyPrivateMessageActivity.this.groupInfo.broadcastMode) {
                        MyPrivateMessageActivity.this.avatarView.setImageId(R.drawable.ic_broadcast_message);
                    } else {
                        MyPrivateMessageActivity.this.avatarView.setPlaceholderId(R.drawable.ic_avatar_group_56dp);
                        MyPrivateMessageActivity.this.avatarView.setImageURI(Uri.parse(AppContext.instance.settings.getGroupAvatarUrl(MyPrivateMessageActivity.this.groupInfo.id)));
                    }
                    if (MyPrivateMessageActivity.this.groupInfo.canInvite || MyPrivateMessageActivity.this.groupInfo.broadcastMode) {
                        MyPrivateMessageActivity.this.hideAudioCallButton();
                        MyPrivateMessageActivity.this.hideVideoCallButton();
                        return;
                    }
                    MyPrivateMessageActivity.this.showAudioCallButton();
                }
            }

            @Override
            public void onUserOffline(String nick) {
                if (MyPrivateMessageActivity.this.isGroup) {
                    return;
                }
                if (MyPrivateMessageActivity.this.targetUser.equalsIgnoreCase(nick)) {
                    // For IRM users, input is disabled while the partner is offline and re-enabled
                    // by onUserOnline.
                    if (ChatDatabase.instance.isIrmUser(MyPrivateMessageActivity.this.targetUser)) {
                        MyPrivateMessageActivity.this.chatFragment.setInputEnabled(false);
                    }
                    // Both the badge and the subtitle are removed from the
                    // layout.
                    MyPrivateMessageActivity.this.onlineBadge.setVisibility(View.GONE);
                    MyPrivateMessageActivity.this.subtitleView.setVisibility(View.GONE);
                    ChatDatabase.instance.getUser(MyPrivateMessageActivity.this.targetUser);
                }
            }

            @Override
            public void onOnlineUsersChanged(List<String> users) {
                // List.contains matches the nick exactly, unlike the case-insensitive nick checks
                // in the other callbacks; input is enabled only when targetUser is in the list.
                if (!users.contains(MyPrivateMessageActivity.this.targetUser)) {
                    MyPrivateMessageActivity.this.chatFragment.setInputEnabled(false);
                } else {
                    MyPrivateMessageActivity.this.chatFragment.setInputEnabled(true);
                }
            }

            @Override
            public void onStatusUpdated(long id, Notification.NotificationStatus status, boolean cancelUpload) {
                // The status is passed as its enum ordinal, so reordering NotificationStatus
                // changes the numbers the fragment receives.
                MyPrivateMessageActivity.this.chatFragment.updateMessageStatus(id, status.ordinal(), cancelUpload);
            }

            @Override
            public void onGroupInfoChanged(GroupInfo groupInfo) {
                // Any group update hides voice input. The audio call is offered again only for
                // non-broadcast groups without canInvite.
                MyPrivateMessageActivity.this.chatFragment.setVoiceInputVisible(false);
                // Reloads the group from the database rather than using the argument; getGroup can
                // return null, which the next condition allows for.
                if (MyPrivateMessageActivity.this.isGroup) {
                    MyPrivateMessageActivity.this.groupInfo = ChatDatabase.instance.getGroup(MyPrivateMessageActivity.this.targetUser);
                }
                if (MyPrivateMessageActivity.this.isGroup && MyPrivateMessageActivity.this.groupInfo != null && !MyPrivateMessageActivity.this.groupInfo.broadcastMode && !MyPrivateMessageActivity.this.groupInfo.canInvite) {
                    MyPrivateMessageActivity.this.showAudioCallButton();
                }
            }

            @Override
            public void onMasRequestCompleted(Notification notification) {
                MyPrivateMessageActivity.this.onMasRequestCompleted(notification);
            }

            @Override
            public void onConnectionLost() {
                // After a lost connection the fragment reloads its messages.
                MyPrivateMessageActivity.this.chatFragment.refreshMessages(false, true);
            }
        };
    }

    @Override
    public void onResumeHook() {
        // The toolbar is hidden on each resume; onStopPlayback shows it again.
        this.toolBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first clears a message selection, then pops a stacked fragment such as the profile
        // added by openProfile, and only then finishes.
        if (this.chatFragment.hasSelection) {
            this.chatFragment.clearSelection();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Restricted mode closes this screen before the extras are read or the layout is inflated.
        if(controller.settings.restricted){
            finish();
            return;
        }

        Bundle b = getIntent().getExtras();
        // Missing extras leave targetUser null, which the next check turns into finish.
        if (b != null) {
            this.targetUser = b.getString("EXTRA_TARGET_USER", null);
            this.isGroup = b.getBoolean("EXTRA_IS_GROUP", false);
            this.initialMessage = b.getString("EXTRA_MESSAGE", null);
            this.initialSendMessage = b.getString("EXTRA_SEND_MESSAGE", null);
        }
        if (this.targetUser == null || this.targetUser.isEmpty()) {
            finish();
        } else {
            // A stored group for the id makes this a group chat even if EXTRA_IS_GROUP was false.
            // A non-group id must name a known user, or the activity finishes before
            // setContentView.
            this.groupInfo = ChatDatabase.instance.getGroup(this.targetUser);
            if (this.groupInfo != null) {
                this.isGroup = true;
            } else if (ChatDatabase.instance.getUser(this.targetUser) == null) {
                finish();
                return;
            }
            setContentView(R.layout.activity_private_message);
            // The proximity sensor is only looked up here; listening starts with
            // registerProximitySensor.
            this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            this.titleView = (TextView) findViewById(R.id.txt_title);
            this.subtitleView = (TextView) findViewById(R.id.txt_subtitle);
            this.titleContainer = findViewById(R.id.title_container);
            this.onlineBadge = (ImageView) findViewById(R.id.img_online_badge);
            this.toolBar = findViewById(R.id.tool_bar);
            // Initial presence for one-to-one chats shows online, overridden by typing and then by
            // recording, so recording wins when both are set.
            if (!this.isGroup && AppContext.instance.isOnline(this.targetUser)) {
                this.onlineBadge.setVisibility(View.VISIBLE);
                this.subtitleView.setVisibility(View.VISIBLE);
                this.subtitleView.setText(getString(R.string.online));
                if (this.controller.isTyping(this.targetUser)) {
                    this.subtitleView.setText(getString(R.string.typing));
                }
                if (this.controller.isRecording(this.targetUser)) {
                    this.subtitleView.setText(getString(R.string.recording));
                }
            }
            // The title area and the avatar both open the profile of targetUser.
            this.titleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyPrivateMessageActivity.this.openProfile(MyPrivateMessageActivity.this.targetUser);
                }
            });
            this.avatarView = (AppImageView) findViewById(R.id.listIcon);
            this.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyPrivateMessageActivity.this.openProfile(MyPrivateMessageActivity.this.targetUser);
                }
            });
            // With initialSendMessage the fragment gets only nick and initial_send_message;
            // otherwise it gets nick, is_group and initial_message.
            if (this.initialSendMessage != null) {
                PrivateMessageFragment fragment = new PrivateMessageFragment();
                Bundle args = new Bundle();
                args.putString("nick", this.targetUser);
                args.putString("initial_send_message", this.initialSendMessage);
                fragment.setArguments(args);
                this.chatFragment = fragment;
            } else {
                PrivateMessageFragment fragment = new PrivateMessageFragment();
                Bundle args = new Bundle();
                args.putString("nick", this.targetUser);
                args.putBoolean("is_group", this.isGroup);
                args.putString("initial_message", this.initialMessage);
                fragment.setArguments(args);
                this.chatFragment = fragment;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            // After recreation, the fragment manager has already restored a PrivateMessageFragment
            // into the container. Reusing it avoids adding a second copy, and the one built above
            // is dropped.
            if (fragmentManager.findFragmentById(R.id.chat_fragment) instanceof PrivateMessageFragment) {
                this.chatFragment = (PrivateMessageFragment) fragmentManager.findFragmentById(R.id.chat_fragment);
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.chat_fragment, this.chatFragment);
                transaction.commit();
            }
            ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
            // Null-checked because findViewById returns null when the id is absent from the
            // layout.
            if (backButton != null) {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MyPrivateMessageActivity.this.finish();
                    }
                });
            }
            this.videoCallButton = (ImageButton) findViewById(R.id.btn_video_call);
            this.audioCallButton = (ImageButton) findViewById(R.id.btn_audio_call);
            // Click listeners are attached only for groups or non-IRM users, and not for broadcast
            // groups; in the other cases both buttons are hidden.
            if (this.isGroup || !ChatDatabase.instance.isIrmUser(this.targetUser)) {
                if (!this.isGroup || this.groupInfo == null || !this.groupInfo.broadcastMode) {
                    if (this.videoCallButton != null) {
                        this.videoCallButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each call button asks for confirmation first. The positive
                                // button requests the permissions, and the matching listener
                                // starts the call once they are granted.
                                MyPrivateMessageActivity.this.alertDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this).setMessage(MyPrivateMessageActivity.this.getString(R.string.start_video_call_message)).setPositiveButton(MyPrivateMessageActivity.this.getString(R.string.to_call), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A video call needs the microphone and the camera; the
                                        // audio button below requests only the microphone.
                                        MyPrivateMessageActivity.this.requestPermissions(MyPrivateMessageActivity.this.videoCallPermission, "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
                                    }
                                }).setNegativeButton(MyPrivateMessageActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        });
                    }
                    if (this.audioCallButton != null) {
                        this.audioCallButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MyPrivateMessageActivity.this.alertDialog = new AlertDialog.Builder(MyPrivateMessageActivity.this).setMessage(MyPrivateMessageActivity.this.getString(R.string.start_voice_call_message)).setPositiveButton(MyPrivateMessageActivity.this.getString(R.string.to_call), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyPrivateMessageActivity.this.requestPermissions(MyPrivateMessageActivity.this.audioCallPermission, "android.permission.RECORD_AUDIO");
                                    }
                                }).setNegativeButton(MyPrivateMessageActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        });
                    }
                } else {
                    hideAudioCallButton();
                    hideVideoCallButton();
                }
            } else {
                hideAudioCallButton();
                hideVideoCallButton();
            }
            // Video is hidden after all the branches, and audio too when not logged in, so the
            // screen starts with no call buttons or audio only until onResume decides.
            hideVideoCallButton();
            if (!this.controller.loggedIn) {
                hideAudioCallButton();
            }
        }
    }

    /**
     * For groups, opens the group profile activity only when groupInfo is loaded and canInvite is
     * false. For users, adds a ProfileFragment over R.id.root when logged in and not finishing.
     */
    public void openProfile(String nick) {
        if (this.isGroup) {
            if (this.groupInfo != null && !this.groupInfo.canInvite) {
                Intent intent = new Intent(this, MyGroupProfileActivity.class);
                intent.putExtra("EXTRA_TARGET_GROUP", nick);
                intent.putExtra("EXTRA_IS_BROADCAST", this.groupInfo.broadcastMode);
                startActivity(intent);
            }
        } else if (this.controller.isLoggedIn() && !isFinishing()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.root, ProfileFragment.newInstanceWithChat(nick, true));
            // The back stack entry lets onBackPressed close the profile with popBackStack.
            fragmentTransaction.addToBackStack("profile_fragment");
            // Lets the commit go through even after the activity's state is saved, at the cost of
            // losing it if the activity is recreated.
            fragmentTransaction.commitAllowingStateLoss();
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromInputMethod(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    @Override
    public void onStopPlayback() {
        // Shows the toolbar that onResumeHook hid.
        this.toolBar.setVisibility(View.VISIBLE);
    }

    /**
     * Accuracy changes are ignored; only the readings matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void registerProximitySensor() {
        // Marks the first reading after registration.
        this.firstRegisterCall = true;
        Log.d("PROXIMITYLOG", "registerProximitySensor: firstCallRegisterProximitySensor: " + this.firstRegisterCall);
        // SENSOR_DELAY_NORMAL is enough, as only near and far transitions are used.
        this.sensorManager.registerListener(this, this.proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterProximitySensor() {
        // sensorManager is set only in onCreate after its early exits, hence the null check;
        // restoreScreen runs in any case so the screen is not left blank.
        if (this.sensorManager != null) {
            Log.d("PROXIMITYLOG", "unregisterProximitySensor: firstCallRegisterProximitySensor: " + this.firstRegisterCall);
            this.sensorManager.unregisterListener(this);
        }
        restoreScreen();
    }
}
