/*
 * Shows and edits the user's privacy choices: five "who may reach me" options, plus switches for
 * appearing online, reading contacts and sending only secure messages. onCreate reads the five
 * integer choices from ChatDatabase, using 0 for any that are unset. It then wires the views,
 * shows these cached values and asks the server for the current list. The server reply overwrites
 * the fields, is written back to ChatDatabase and is redrawn on the UI thread. The five Integer
 * fields are shared by onCreate, the choice dialog, the server callback and refreshViews, so each
 * must be non-null and a valid answerLabels index whenever refreshViews runs.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.ServicesController;
import app.database.ChatDatabase;
import app.media.Notification;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.PrivacyChoiceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class MyPrivacySettingsActivity extends BaseActivity2 {
    public static final int DEFAULT_SETTING = 0;
    /**
     * Labels for the three choices, indexed by a setting's value, so each of the five settings
     * must hold 0, 1 or 2 when refreshViews or showChoiceDialog reads it.
     */
    public CharSequence[] answerLabels = new CharSequence[3];
    public View audioCallButton;
    public TextView audioCallText;
    /**
     * The five settings are boxed because ChatDatabase.getIntSetting can return null for a key
     * never written; onCreate replaces null with 0 before anything unboxes them.
     */
    public Integer audioCallSetting;
    public SwitchCompat appearOnlineSwitch;
    public View channelInviteButton;
    public TextView channelInviteText;
    public Integer channelInviteSetting;
    public View groupAddButton;
    public TextView groupAddText;
    public Integer groupAddSetting;
    public SwitchCompat secureMessagesSwitch;
    public Toolbar toolbar;
    public View privateChatButton;
    public TextView privateChatText;
    public Integer privateChatSetting;
    public SwitchCompat readContactsSwitch;
    public View videoCallButton;
    public TextView videoCallText;
    public Integer videoCallSetting;

    /**
     * Tells showChoiceDialog which of the five Integer settings to preselect; it is also passed on
     * to the PrivacyChoiceListener that receives the pick.
     */
    public enum PrivacyOption {
        PRIVATE_CHAT,
        VIDEO_CALL,
        AUDIO_CALL,
        CHANNEL_INVITE,
        GROUP_ADD
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(getString(R.string.privacy));
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        this.answerLabels[0] = getString(R.string.from_all_users);
        this.answerLabels[1] = getString(R.string.friends_only);
        this.answerLabels[2] = getString(R.string.not_allow);
        // These are the values from the last server reply or choice; a key never stored reads back
        // as null and is shown as the first label.
        this.privateChatSetting = ChatDatabase.instance.getIntSetting("privacy_private_chat_key");
        if (this.privateChatSetting == null) {
            this.privateChatSetting = 0;
        }
        this.videoCallSetting = ChatDatabase.instance.getIntSetting("privacy_video_call_key");
        if (this.videoCallSetting == null) {
            this.videoCallSetting = 0;
        }
        this.audioCallSetting = ChatDatabase.instance.getIntSetting("privacy_audio_call_key");
        if (this.audioCallSetting == null) {
            this.audioCallSetting = 0;
        }
        this.channelInviteSetting = ChatDatabase.instance.getIntSetting("privacy_channel_invite_key");
        if (this.channelInviteSetting == null) {
            this.channelInviteSetting = 0;
        }
        this.groupAddSetting = ChatDatabase.instance.getIntSetting("privacy_group_add_key");
        if (this.groupAddSetting == null) {
            this.groupAddSetting = 0;
        }
        this.privateChatButton = findViewById(R.id.btn_private_chat);
        this.videoCallButton = findViewById(R.id.btn_video_call);
        this.audioCallButton = findViewById(R.id.btn_audio_call);
        this.channelInviteButton = findViewById(R.id.btn_channel_invite);
        this.groupAddButton = findViewById(R.id.btn_group_add);
        this.appearOnlineSwitch = (SwitchCompat) findViewById(R.id.btn_switch_appear_online);
        this.readContactsSwitch = (SwitchCompat) findViewById(R.id.btn_switch_read_contacts);
        this.secureMessagesSwitch = (SwitchCompat) findViewById(R.id.btn_switch_secure_messages);
        this.privateChatText = (TextView) findViewById(R.id.txt_private_chat);
        this.videoCallText = (TextView) findViewById(R.id.txt_video_call);
        this.audioCallText = (TextView) findViewById(R.id.txt_audio_call);
        this.channelInviteText = (TextView) findViewById(R.id.txt_channel_invite);
        this.groupAddText = (TextView) findViewById(R.id.txt_group_add);
        // Each of the five rows opens the same single-choice dialog and differs only in the
        // PrivacyOption passed.
        this.privateChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPrivacySettingsActivity.showChoiceDialog(MyPrivacySettingsActivity.this, PrivacyOption.PRIVATE_CHAT);
            }
        });
        this.videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPrivacySettingsActivity.showChoiceDialog(MyPrivacySettingsActivity.this, PrivacyOption.VIDEO_CALL);
            }
        });
        this.audioCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPrivacySettingsActivity.showChoiceDialog(MyPrivacySettingsActivity.this, PrivacyOption.AUDIO_CALL);
            }
        });
        this.channelInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPrivacySettingsActivity.showChoiceDialog(MyPrivacySettingsActivity.this, PrivacyOption.CHANNEL_INVITE);
            }
        });
        this.groupAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPrivacySettingsActivity.showChoiceDialog(MyPrivacySettingsActivity.this, PrivacyOption.GROUP_ADD);
            }
        });
        // A click listener is used rather than a checked-change listener, so the setChecked call
        // in refreshViews does not trigger a write. A tap stores the new state, copies it to the
        // controller field that refreshViews reads, and sends it through updateOnlinePresence.
        this.appearOnlineSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext controller = MyPrivacySettingsActivity.this.controller;
                boolean checked = MyPrivacySettingsActivity.this.appearOnlineSwitch.isChecked();
                ChatDatabase.instance.setBoolSetting("privacy_appear_online_key", checked);
                controller.appearOnline = checked;
                controller.updateOnlinePresence(checked);
            }
        });
        // Also a click listener, so refreshViews can reset this switch without running this code.
        // Turning it on only asks for consent, and the stored flag changes only if the user picks
        // allow; turning it off stores denied as true at once.
        this.readContactsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyPrivacySettingsActivity.this.readContactsSwitch.isChecked()) {
                    AlertDialog readContactsDialog = new AlertDialog.Builder(MyPrivacySettingsActivity.this).setTitle(R.string.read_contect_dialog_title).setMessage(R.string.read_contect_dialog_message).setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ChatDatabase.instance.setBoolSetting("contacts_permission_denied_key", Boolean.FALSE);
                            // The flag is now stored as false, so refreshViews keeps the switch
                            // on.
                            MyPrivacySettingsActivity.this.refreshViews();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Nothing was stored, so refreshViews sets the switch back from the
                            // stored flag; if that flag is null or true, the switch turns off
                            // again.
                            MyPrivacySettingsActivity.this.refreshViews();
                        }
                    }).create();
                    // Showing a window on a finishing activity can throw, so the consent dialog is
                    // skipped in that case.
                    if (!MyPrivacySettingsActivity.this.isFinishing()) {
                        readContactsDialog.show();
                    }
                    return;
                }
                ChatDatabase.instance.setBoolSetting("contacts_permission_denied_key", Boolean.TRUE);
            }
        });
        // Set before the listener is attached so showing the stored setting does not write it
        // back; a missing value shows the switch off.
        Boolean secureOnly = ChatDatabase.instance.getBoolSetting("send_secure_message_only_key");
        this.secureMessagesSwitch.setChecked(secureOnly != null && secureOnly.booleanValue());
        this.secureMessagesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatDatabase.instance.setBoolSetting("send_secure_message_only_key", isChecked);
            }
        });
        // refreshViews must come after the null checks above because it unboxes each setting. It
        // shows the cached values until the server reply arrives and loadPrivacySettings redraws.
        refreshViews();
        loadPrivacySettings();
    }


    /**
     * Static, so it takes the activity explicitly. It preselects the option's current value; for
     * example, GROUP_ADD with groupAddSetting 1 opens with the friends-only label checked. What a
     * pick does is left to the PrivacyChoiceListener built for this activity and option.
     */
    public static void showChoiceDialog(MyPrivacySettingsActivity activity, PrivacyOption privacyOption) {
        int checkedSetting = 0;
        switch (privacyOption) {
            case PRIVATE_CHAT:
                checkedSetting = activity.privateChatSetting.intValue();
                break;
            case VIDEO_CALL:
                checkedSetting = activity.videoCallSetting.intValue();
                break;
            case AUDIO_CALL:
                checkedSetting = activity.audioCallSetting.intValue();
                break;
            case CHANNEL_INVITE:
                checkedSetting = activity.channelInviteSetting.intValue();
                break;
            case GROUP_ADD:
                checkedSetting = activity.groupAddSetting.intValue();
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Selecione").setSingleChoiceItems(activity.answerLabels, checkedSetting, new PrivacyChoiceListener(activity, privacyOption));
        builder.create();
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item id goes to the superclass; this one closes the screen and reports the
        // event as handled.
        if (item.getItemId() != 16908332) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Fetches this device's block list from the server and turns it into the five settings. The
     * request is sent only when both deviceId and password are set; otherwise the services
     * callback's onCancelled is called instead.
     */
    public final void loadPrivacySettings() {
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType messageType) throws JSONException {
                // Replies of any other notification type that reach this callback are ignored.
                if (messageType == Notification.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS) {
                    JSONArray array = ((JSONObject) response).getJSONArray("body");
                    Log.d("LOGPRIVACY", array.toString());
                    // 0 = all users, 1 = friends only, 2 = not allowed
                    MyPrivacySettingsActivity.this.privateChatSetting = Integer.valueOf(0);
                    MyPrivacySettingsActivity.this.videoCallSetting = Integer.valueOf(0);
                    MyPrivacySettingsActivity.this.audioCallSetting = Integer.valueOf(0);
                    MyPrivacySettingsActivity.this.channelInviteSetting = Integer.valueOf(0);
                    MyPrivacySettingsActivity.this.groupAddSetting = Integer.valueOf(0);
                    // Because all five are reset first, an action missing from the body counts as
                    // open to all users. Each entry with a known action sets 1 when friends is
                    // true and 2 otherwise. For example,
                    // [{"action":"video","friends":true},{"action":"share"}] gives video 1 and
                    // channel invite 2 (friends defaults to false), and leaves the rest at 0.
                    // Matching ignores case, unknown actions are skipped, and a repeated action
                    // keeps its last entry.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        String action = item.optString("action", "");
                        boolean friends = item.optBoolean("friends", false);
                        if (action.equalsIgnoreCase("text")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.privateChatSetting = Integer.valueOf(1);
                            } else {
                                MyPrivacySettingsActivity.this.privateChatSetting = Integer.valueOf(2);
                            }
                        } else if (action.equalsIgnoreCase("video")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.videoCallSetting = Integer.valueOf(1);
                            } else {
                                MyPrivacySettingsActivity.this.videoCallSetting = Integer.valueOf(2);
                            }
                        } else if (action.equalsIgnoreCase("audio")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.audioCallSetting = Integer.valueOf(1);
                            } else {
                                MyPrivacySettingsActivity.this.audioCallSetting = Integer.valueOf(2);
                            }
                        } else if (action.equalsIgnoreCase("share")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.channelInviteSetting = Integer.valueOf(1);
                            } else {
                                MyPrivacySettingsActivity.this.channelInviteSetting = Integer.valueOf(2);
                            }
                        } else if (action.equalsIgnoreCase("group-add")) {
                            if (friends) {
                                MyPrivacySettingsActivity.this.groupAddSetting = Integer.valueOf(1);
                            } else {
                                MyPrivacySettingsActivity.this.groupAddSetting = Integer.valueOf(2);
                            }
                        }
                    }
                    // Written back so the next onCreate shows these values before the server
                    // answers.
                    ChatDatabase.instance.setIntSetting("privacy_private_chat_key", MyPrivacySettingsActivity.this.privateChatSetting);
                    ChatDatabase.instance.setIntSetting("privacy_video_call_key", MyPrivacySettingsActivity.this.videoCallSetting);
                    ChatDatabase.instance.setIntSetting("privacy_audio_call_key", MyPrivacySettingsActivity.this.audioCallSetting);
                    ChatDatabase.instance.setIntSetting("privacy_channel_invite_key", MyPrivacySettingsActivity.this.channelInviteSetting);
                    ChatDatabase.instance.setIntSetting("privacy_group_add_key", MyPrivacySettingsActivity.this.groupAddSetting);
                    // The fields and the database are updated first so refreshViews reads the new
                    // values; the redraw itself is posted to the UI thread, because views may only
                    // be changed there.
                    MyPrivacySettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyPrivacySettingsActivity.this.refreshViews();
                        }
                    });
                }
            }
        };
        ServicesController apiClient = this.controller.servicesController;
        String deviceId = apiClient.deviceId;
        if (deviceId != null && apiClient.password != null) {
            apiClient.sendRequestWithSequence(String.format("/device/%s/block", deviceId), Notification.NotificationType.NOTIFICATION_GET_PRIVACY_SETTINGS, callback);
        } else {
            apiClient.callback.onCancelled();
        }
    }

    /**
     * Redraws every control from state: the five labels from the Integer fields, the appear-online
     * switch from controller.appearOnline, and the contacts switch from the stored denied flag.
     * Called at startup, after a server reply and after the contacts dialog, so it must not write
     * any setting itself.
     */
    public final void refreshViews() {
        this.privateChatText.setText(this.answerLabels[this.privateChatSetting.intValue()]);
        this.videoCallText.setText(this.answerLabels[this.videoCallSetting.intValue()]);
        this.audioCallText.setText(this.answerLabels[this.audioCallSetting.intValue()]);
        this.channelInviteText.setText(this.answerLabels[this.channelInviteSetting.intValue()]);
        this.groupAddText.setText(this.answerLabels[this.groupAddSetting.intValue()]);
        this.appearOnlineSwitch.setChecked(this.controller.appearOnline);

        Boolean denied = ChatDatabase.instance.getBoolSetting("contacts_permission_denied_key");
        // The contacts switch is on only when the flag is stored as false; null (never set) and
        // true both show it off.
        if (denied != null && !denied.booleanValue()) {
            this.readContactsSwitch.setChecked(true);
        } else {
            this.readContactsSwitch.setChecked(false);
        }
    }
}
