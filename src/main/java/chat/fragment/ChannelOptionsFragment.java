/*
 * Shows and edits the options of the current live channel in an Android fragment, reading
 * everything from the shared AppContext.instance: the user's role, the channel state, the receive
 * quality and the media capture profiles. User actions leave by two routes: switches send channel
 * mode changes such as "+m" or "-m" through the engine, while most buttons call methods of the
 * hosting activity through ChatScreenContract. updateSwitchesRunnable, which scheduleSwitchUpdate
 * runs after a 500 ms debounce, brings the controls back in line with the channel state. A hidden
 * statistics panel is toggled by ten taps on the setup area and, while shown, statsRunnable
 * refreshes it once a second. The calls rely on Android's lifecycle order: onAttach registers the
 * fragment with the activity, onCreate builds the stats runnable and its handler, onCreateView
 * wires every view, and onPause and onResume stop and restart the polling.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.channel.model.ChannelState;
import app.channel.model.ServerAddress;
import app.chat.AppContext;
import app.database.ChatDatabase;
import app.ui.listeners.ChatScreenContract;
import app.ui.listeners.BaseActivity.ChannelOptionsCallback;
import app.media.AppLog;
import app.client.media.ProfileManager;
import app.client.media.ProfileManager.CaptureSizeProvider;

import androidx.fragment.app.Fragment;

import tv.ip.my.activities.LabsActivity;
import tv.ip.my.activities.MyReportActivity;

/**
 * Registered as the activity's ChannelOptionsCallback in onAttach. The hosting activity must also
 * implement ChatScreenContract, because onAttach and most click handlers cast getActivity() to
 * that interface.
 */
public class ChannelOptionsFragment extends Fragment implements ChannelOptionsCallback {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Label lists, one per spinner. A label's position in its list is the value the matching
     * selection listener acts on, so the order in which entries are added fixes what each position
     * means.
     */
    public List<String> rxQualityNames = new ArrayList<>();
    public List<String> txProfileNames = new ArrayList<>();
    public List<String> visibilityNames = new ArrayList<>();
    public List<String> voiceMaskNames = new ArrayList<>();

    public TextView connectionInfoText;
    public ViewGroup connectionInfoContainer;
    public AppCompatSpinner rxQualitySpinner;
    public AppCompatSpinner txQualitySpinner;
    public TextView currentBitrateText;
    public ViewGroup ownerOptionsContainer;
    public ViewGroup ownerOptionsContainer2;
    public ViewGroup chatOpOptionsContainer;
    public ViewGroup viewerOptionsContainer;
    public ViewGroup txOptionsContainer;
    public EditText bufferTimeEdit;
    /**
     * Taps on the setup area counted toward the stats toggle. It goes back to 0 at the tenth tap,
     * or when hideRunnable fires five seconds after the first tap of a run.
     */
    public int clickCount = 0;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, so
     * runnables posted here run on that thread. hideHandler is created in onCreateView and
     * statsHandler in onCreate.
     */
    public Handler hideHandler;
    public Handler statsHandler;
    /**
     * The last toast shown by the tap counter, kept so the next tap can cancel it before showing
     * its own.
     */
    public Toast toast;
    /**
     * Lives on the fragment rather than on the view, so the choice outlasts a rebuilt view.
     * onCreateView uses it to show the panel again, and onResume uses it to decide whether to
     * restart polling.
     */
    public boolean statsVisible = false;

    public SwitchCompat audioOutputSwitch;
    public SwitchCompat persistentChannelSwitch;
    public SwitchCompat chatHistorySwitch;
    public SwitchCompat moderateSwitch;
    public SwitchCompat freeChatSwitch;
    public SwitchCompat interactiveSwitch;
    public SwitchCompat showUserListSwitch;
    public AppCompatSpinner visibilitySpinner;
    public Button viewModesButton;
    public TextView channelModesText;
    public Runnable statsRunnable;
    public Button exitButton;
    public Runnable hideRunnable;
    /**
     * While false, the next onItemSelected of the visibility spinner is treated as the echo of a
     * selection made in code. It is ignored instead of changing the channel's privacy.
     */
    public boolean visibilityInitialized = false;
    public AppCompatSpinner voiceMaskSpinner;
    public Button complaintButton;
    public Button setChatActivityButton;
    public Button selfCollaborationButton;
    public SwitchCompat selfCollaborationSwitch;
    public View selfVoiceView;
    public Button channelEventButton;
    public View channelEventView;

    /**
     * Position 0 means "Original" receive quality and a public channel, and position 1 means low
     * quality and a private channel. The rx and visibility listeners switch on exactly these
     * positions, so any reordering here must be mirrored there.
     */
    public ChannelOptionsFragment() {

        rxQualityNames.add("Original");
        rxQualityNames.add("Baixa");

        visibilityNames.add("Transmissão pública");
        visibilityNames.add("Transmissão privada");
    }

    @Override
    public void onAttach(Context context) {
        // The cast fails with a ClassCastException when the host activity does not implement
        // ChatScreenContract, so the fragment can only be attached to such an activity.
        super.onAttach(context);
        ((ChatScreenContract) this.getActivity()).setChannelOptionsCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onCreate");

        // Writes the channel name, the server host:port and the statistics text into the stats
        // panel. The runnable then posts itself again one second later, so polling continues until
        // onPause or the tap toggle removes it. A null channel id is shown as an empty name.
        statsRunnable = new Runnable() {
            @Override
            public void run() {
                // update statistics information
                if (AppContext.debugEnabled) Log.d("LOGSTATS", "updateStatistics");
                // Before onCreateView sets connectionInfoText the text step is skipped, but the
                // runnable still reschedules itself below.
                if (connectionInfoText != null) {
                    String channelName = AppContext.instance.channelId;
                    if (channelName == null) channelName = "";
                    String text = "Channel: " + channelName + "\n\n";
                    ServerAddress address = AppContext.instance.connection.address;
                    String server = "Server: " + address.host + ":" + address.port + "\n\n";

                    String stats = AppContext.instance.stats.getStatsText(-1L);
                    connectionInfoText.setText(text + server + stats);
                }

                // Any other queued copy is dropped before the next one is posted, for example one
                // posted by onResume or by the tap toggle. After each run at most one polling
                // chain remains, so the panel is refreshed about once a second rather than several
                // times.
                statsHandler.removeCallbacks(statsRunnable);
                statsHandler.postDelayed(statsRunnable, 1000);
            }
        };

        // statsRunnable only reads statsHandler when it runs, and nothing can post it before this
        // assignment, so creating the handler after the runnable is enough.
        statsHandler = new Handler();
    }

    /**
     * Built with the fragment itself, so scheduleSwitchUpdate can be called even before onCreate.
     */
    public Handler uiHandler = new Handler();

    /**
     * Debounces refreshes: each call drops the pending run and starts a new 500 ms wait. Calls at
     * 0, 200 and 400 ms give a single run at about 900 ms.
     */
    public void scheduleSwitchUpdate() {
        uiHandler.removeCallbacks(updateSwitchesRunnable);
        uiHandler.postDelayed(updateSwitchesRunnable, 500);
    }
    
    /**
     * Rewrites every control from the current AppContext state and expects onCreateView to have
     * set the view fields. The whole body sits in one try, so the first exception ends the run:
     * its stack trace is printed and the controls after that point keep their old values until the
     * next refresh.
     */
    public Runnable updateSwitchesRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppContext.debugEnabled) {
                Log.d(ChannelOptionsFragment.class.getSimpleName(), "updateSwitches");
            }

            try {
                int currentRxQualityId = AppContext.instance.rxQuality.ordinal();
                if (AppContext.debugEnabled) {
                    Log.d(ChannelOptionsFragment.class.getSimpleName(), "onSignedIn - currentRxQualityId: " + currentRxQualityId);
                }
                // Clamps the receive quality ordinal to the last label. With the two labels from
                // the constructor, an ordinal of 1 selects position 1 and an ordinal of 3 also
                // selects position 1.
                rxQualitySpinner.setSelection((currentRxQualityId > rxQualityNames.size() - 1) ? rxQualityNames.size() - 1 : currentRxQualityId);

                // The transmit and voice mask spinners follow canTransmit. The inner try means
                // that a failure to read the current profile only skips the bitrate text and the
                // spinner selection, and the voice mask spinner is still enabled.
                if (AppContext.instance.canTransmit()) {
                    txQualitySpinner.setEnabled(true);
                    try {
                        // The bitrate shown is that of the current capture size for the
                        // txHighQuality setting, the same argument the profile list in
                        // onCreateView is built with.
                        CaptureSizeProvider currentSize = AppContext.instance.media.profiles.getCurrentSize(AppContext.instance.settings.txHighQuality);
                        currentBitrateText.setText(String.valueOf(currentSize.bitrate));
                        txQualitySpinner.setSelection(AppContext.instance.currentTxProfile().index);
                    } catch (Exception ex) {
                        // ignore
                    }
                    voiceMaskSpinner.setEnabled(true);
                } else {
                    txQualitySpinner.setEnabled(false);
                    voiceMaskSpinner.setEnabled(false);
                }

                // Uses the same condition as the exit button's click handler. An owner or
                // moderator who is not a guest, in a channel that is not persistent, gets the
                // end-broadcast label and, on click, the confirmation dialog. Change both together
                // or the label and the behaviour will disagree.
                if ((AppContext.instance.isOwner() || AppContext.instance.isModerator()) && !AppContext.instance.channelState.persistentEnabled && !AppContext.instance.isGuest()) {
                    exitButton.setText("Encerrar esta transmissão");
                } else {
                    exitButton.setText(tv.ip.school.box.R.string.menu_exit_live_stream);
                }

                // The transmit options container follows the same canTransmit check as the
                // spinners above.
                if (AppContext.instance.canTransmit()) {
                    txOptionsContainer.setVisibility(View.VISIBLE);
                } else {
                    txOptionsContainer.setVisibility(View.GONE);
                }

                // The chat operator options depend on canModerate, a separate check from the owner
                // or moderator test that follows.
                if (AppContext.instance.canModerate()) {
                    chatOpOptionsContainer.setVisibility(View.VISIBLE);
                } else {
                    chatOpOptionsContainer.setVisibility(View.GONE);
                }

                // Show channel controls if owner / moderator
                if (AppContext.instance.isOwner() || AppContext.instance.isModerator()) {
                    // The mode switches are set from channelState here. Their listeners are
                    // OnClickListeners, which setChecked does not fire, so this sends no mode
                    // request. A switch the user flipped also shows channelState's value again on
                    // the next run.
                    ownerOptionsContainer.setVisibility(View.VISIBLE);
                    ownerOptionsContainer2.setVisibility(View.VISIBLE);
                    persistentChannelSwitch.setChecked(AppContext.instance.channelState.persistentEnabled);
                    chatHistorySwitch.setChecked(AppContext.instance.channelState.chatHistoryEnabled);
                    moderateSwitch.setChecked(AppContext.instance.channelState.moderatedEnabled);
                    freeChatSwitch.setChecked(AppContext.instance.channelState.freeChatEnabled);
                    interactiveSwitch.setChecked(AppContext.instance.channelState.interactiveEnabled);
                    // An already checked user list switch stays enabled so it can be turned off.
                    // An unchecked one can only be turned on while maxUsers is below 100: with
                    // maxUsers 150 and the switch off, it is disabled.
                    int userCount = AppContext.instance.channelState.maxUsers;
                    if (showUserListSwitch.isChecked()) {
                        showUserListSwitch.setEnabled(true);
                    } else {
                        if (userCount < 100) {
                            showUserListSwitch.setEnabled(true);
                        } else {
                            showUserListSwitch.setEnabled(false);
                        }
                    }
                    // Only support staff see the user list switch. For them its checked state is
                    // taken from canShowUserList rather than from the value the user last set.
                    if (AppContext.instance.settings.isSupportStaff()) {
                        showUserListSwitch.setVisibility(View.VISIBLE);
                        showUserListSwitch.setChecked(AppContext.instance.channelState.canShowUserList());
                    } else {
                        showUserListSwitch.setVisibility(View.GONE);
                    }
                    visibilitySpinner.setEnabled(true);
                } else {
                    // Anyone who is neither owner nor moderator loses the owner containers and the
                    // visibility choice and gets the viewer options instead.
                    ownerOptionsContainer.setVisibility(View.GONE);
                    ownerOptionsContainer2.setVisibility(View.GONE);
                    visibilitySpinner.setEnabled(false);
                    viewerOptionsContainer.setVisibility(View.VISIBLE);

                    // Apenas mostra o botao para canais terminados em "-p"
                    try {
                        // Hiding the parent removes the complaint button's whole row. A null
                        // channel id throws inside this inner try and leaves the row as it was.
                        if (!AppContext.instance.channelId.endsWith("-p")) {
                            View view = (View) complaintButton.getParent();
                            view.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                }

                // Show visibility option
                if (AppContext.instance.privateChannel) {
                    // Private
                    if (visibilitySpinner.getSelectedItemPosition() != 1) {
                        // The flag is cleared just before the programmatic selection and only when
                        // the position actually changes, which is when a selection callback
                        // follows. The visibility listener then skips that one callback instead of
                        // sending a privacy change back to the channel.
                        visibilityInitialized = false;
                        visibilitySpinner.setSelection(1);
                    }
                } else {
                    // Public
                    if (visibilitySpinner.getSelectedItemPosition() != 0) {
                        visibilityInitialized = false;
                        visibilitySpinner.setSelection(0);
                    }
                }

                if (AppContext.instance.channelState != null) {
                    // Owners, moderators and support staff see the self collaboration and channel
                    // event values. Everyone else gets all three controls disabled and no text
                    // update.
                    if (AppContext.instance.isOwner() || AppContext.instance.isModerator() || AppContext.instance.settings.isSupportStaff()) {

                        // tribuneDuration is taken as seconds. Integer division splits it, so 3725
                        // gives 1h, 2m and 5s.
                        int tribuneDuration = AppContext.instance.channelState.tribuneDuration;

                        int hours = tribuneDuration / 3600;
                        int remainder = tribuneDuration - hours * 3600;
                        int mins = remainder / 60;
                        remainder = remainder - mins * 60;
                        int secs = remainder;

                        // Time is shown only when tribuneEnabled is set and some time remains. A
                        // zero or negative limit shows the disabled text and unchecks the switch.
                        if (AppContext.instance.channelState.tribuneEnabled && tribuneDuration > 0) {

                            String text = "";

                            // Under a minute only seconds are shown, so 45 gives "45s". Under an
                            // hour, minutes and seconds are shown, so 125 gives "2m 5s".
                            if (tribuneDuration < 60) {
                                text = String.format(Locale.getDefault(), "%ds", secs);
                            } else if (tribuneDuration < 3600) {
                                text = String.format(Locale.getDefault(), "%dm %ds", mins, secs);
                            } else {
                                text = String.format(Locale.getDefault(), "%dh %dm %ds", hours, mins, secs);
                            }

                            selfCollaborationButton.setText(text);
                            selfCollaborationSwitch.setChecked(true);

                        } else {

                            selfCollaborationButton.setText(tv.ip.school.box.R.string.disabled);
                            selfCollaborationSwitch.setChecked(false);

                        }

                        // lastUpdated is formatted as milliseconds since the epoch and only while
                        // muted is set. The button then shows the device's short date followed by
                        // the time.
                        long timestamp = AppContext.instance.channelState.lastUpdated;
                        boolean muted = AppContext.instance.channelState.muted;

                        if (muted) {

                            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                            String strDate = dateFormat.format(timestamp);

                            // The time pattern follows the device's 24-hour setting, giving for
                            // example "13:05:09" or "01:05:09 PM".
                            String pattern = android.text.format.DateFormat.is24HourFormat(getContext()) ? "HH:mm:ss" : "hh:mm:ss a";

                            String strTime = android.text.format.DateFormat.format(pattern, timestamp).toString();

                            channelEventButton.setText(strDate + " " + strTime);
                        } else {

                            channelEventButton.setText(tv.ip.school.box.R.string.disabled);

                        }

                        // Support staff who are neither owner nor moderator can read these values
                        // but cannot press or toggle them.
                        if (AppContext.instance.isOwner() || AppContext.instance.isModerator()) {

                            selfCollaborationButton.setEnabled(true);
                            selfCollaborationSwitch.setEnabled(true);
                            channelEventButton.setEnabled(true);

                        } else {

                            selfCollaborationButton.setEnabled(false);
                            selfCollaborationSwitch.setEnabled(false);
                            channelEventButton.setEnabled(false);

                        }

                    } else {

                        selfCollaborationButton.setEnabled(false);
                        selfCollaborationSwitch.setEnabled(false);
                        channelEventButton.setEnabled(false);

                    }

                }

                if (AppContext.instance.channelState != null && AppContext.instance.channelState.notificationEnabled){

                    // notificationPeriod is compared against minute counts. A negative value shows
                    // "never", 0 shows "always", 1 shows "every 1 minute" with the singular unit,
                    // 2 to 59 show the count with the plural unit, and exactly 60 shows "every 1
                    // hour".
                    int notificationPeriod = AppContext.instance.channelState.notificationPeriod;

                    if (notificationPeriod < 0){

                        //Nunca Receber
                        setChatActivityButton.setText(getString(tv.ip.school.box.R.string.never_receive));

                    }else if (notificationPeriod == 0){

                        //Sempre Receber
                        setChatActivityButton.setText(getString(tv.ip.school.box.R.string.allways_receive));

                    }else if (notificationPeriod == 1){

                        String modes = String.format("%s %d %s", getString(tv.ip.school.box.R.string.every), notificationPeriod, getString(tv.ip.school.box.R.string.minute));

                        setChatActivityButton.setText(modes);

                    }else if (notificationPeriod < 60){

                        String modes = String.format("%s %d %s", getString(tv.ip.school.box.R.string.every), notificationPeriod, getString(tv.ip.school.box.R.string.minutes));

                        setChatActivityButton.setText(modes);

                    }else if (notificationPeriod == TimeUnit.HOURS.toMinutes(1)){

                        String modes = String.format("%s %d %s",  getString(tv.ip.school.box.R.string.every), TimeUnit.MINUTES.toHours(notificationPeriod), getString(tv.ip.school.box.R.string.hour));

                        setChatActivityButton.setText(modes);

                    }else if (notificationPeriod < TimeUnit.DAYS.toMinutes(1)){

                        // Periods from 61 to 1439 minutes are turned into whole hours by
                        // truncating division: 150 gives 2 and 1439 gives 23, always with the
                        // plural hour unit. 90 gives 1 with that same unit.
                        String modes = String.format("%s %d %s",  getString(tv.ip.school.box.R.string.every), TimeUnit.MINUTES.toHours(notificationPeriod), getString(tv.ip.school.box.R.string.hours));

                        setChatActivityButton.setText(modes);

                    }else{

                        // 1440 minutes, one full day, and anything longer all show the once-a-day
                        // text.
                        setChatActivityButton.setText(getString(tv.ip.school.box.R.string.once_a_day));
                    }

                }else{

                    // Reached both when notifications are off and when channelState is null, so
                    // both cases read "never".
                    setChatActivityButton.setText(getString(tv.ip.school.box.R.string.never_receive));

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onCreateView");

        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_channel_options, container, false);

        ViewGroup setupContainer = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.setup_container);
        connectionInfoText = (TextView) view.findViewById(tv.ip.school.box.R.id.txt_connection_info);
        connectionInfoContainer = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.connection_info);
        ownerOptionsContainer = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.owner_options_container);
        ownerOptionsContainer2 = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.owner_options_container2);
        chatOpOptionsContainer = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.chat_op_options_container);
        viewerOptionsContainer = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.viewer_options_container);
        txOptionsContainer = (ViewGroup) view.findViewById(tv.ip.school.box.R.id.tx_options_container);

        // Buffer

        bufferTimeEdit = (EditText) view.findViewById(tv.ip.school.box.R.id.txt_buffer_time);
        Button bufferTimeButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_buffer_time);

        // Set Av
        Button setAvButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_set_av);
        Button btnAdvanced = (Button) view.findViewById(tv.ip.school.box.R.id.btn_advanced_settings);

        // Edit topic
        Button editTopicButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_edit_topic);
        Button editWelcomeMessageButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_edit_welcome_msg);
        Button sendNotificationButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_send_notification);
        Button editBannerButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_edit_banner);
        Button refreshBanListButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_ban_list);
        Button refreshMutedListButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_chat_muted_list);
        setChatActivityButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_set_chat_activity);
        selfCollaborationButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_self_colaboration);
        selfCollaborationSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.switch_self_collaboration);
        selfVoiceView = view.findViewById(tv.ip.school.box.R.id.self_voice_view);
        View banListView = view.findViewById(tv.ip.school.box.R.id.ban_list_view);
        view.findViewById(tv.ip.school.box.R.id.chat_muted_list_view);
        View editYoutubePlaylistView = view.findViewById(tv.ip.school.box.R.id.view_edit_yt_playlist);
        Button editYoutubePlaylistButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_edit_yt_playlist);
        View editWindowFocusView = view.findViewById(tv.ip.school.box.R.id.view_edit_window_focus);
        Button editWindowFocusButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_edit_window_focus);

        channelEventButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_channel_event);
        channelEventView = view.findViewById(tv.ip.school.box.R.id.channel_event_view);

        channelModesText = (TextView) view.findViewById(tv.ip.school.box.R.id.txt_channel_modes);
        viewModesButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_view_modes);

        // The mode dump starts empty and is filled only by the button below. It is a snapshot and
        // is not refreshed by updateSwitchesRunnable.
        channelModesText.setText("");

        // Lists every channel mode with its letter in brackets. These letters match the mode
        // strings the switches send, for example [m] with "+m" and "-m", and [P] with "+P" and
        // "-P".
        viewModesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView txt_channel_modes = channelModesText;
                ChannelState channelState = AppContext.instance.channelState;
                // A null channelState makes this throw a NullPointerException, which ends the
                // click before any text is built.
                Objects.requireNonNull(channelState);
                String modes = "";
                modes += "\n\nchannel: " + ((channelState.channelName != null) ? channelState.channelName : "");
                modes += "\n\n[o] opUsers: " + channelState.opUsers.toString();
                modes += "\n\n[g] chatOpUsers: " + channelState.chatOpUsers.toString();
                modes += "\n\n[v] voiceUsers: " + channelState.voiceUsers.toString();
                modes += "\n\n[w] owner: " + channelState.owner;
                modes += "\n\n[M] mobileEnabled: " + channelState.mobileEnabled;
                modes += "\n\n[k] keyEnabled: " + channelState.keyEnabled;
                modes += "\n[k] keyValue: " + channelState.keyValue;
                modes += "\n\n[s] secretEnabled: " + channelState.secretEnabled;
                modes += "\n\n[z] audioOnlyEnabled: " + channelState.audioOnlyEnabled;
                modes += "\n\n[A] autoVoiceEnabled: " + channelState.autoVoiceEnabled;
                modes += "\n\n[P] persistentEnabled: " + channelState.persistentEnabled;
                modes += "\n\n[m] moderatedEnabled: " + channelState.moderatedEnabled;
                modes += "\n\n[T] textOnlyEnabled: " + channelState.textOnlyEnabled;
                modes += "\n\n[f] selfVoiceEnabled: " + channelState.selfVoiceEnabled;
                modes += "\n[f] selfVoiceValue: " + channelState.selfVoiceValue;
                modes += "\n\n[q] voiceRxEnabled: " + channelState.voiceRxEnabled;
                modes += "\n\n[U] showUserList: " + channelState.showUserList;
                modes += "\n\n[G] chatHistoryEnabled: " + channelState.chatHistoryEnabled;
                modes += "\n\n[V] multiVoiceEnabled: " + channelState.multiVoiceEnabled;
                modes += "\n\n[u] voiceLimitEnabled: " + channelState.voiceLimitEnabled;
                modes += "\n[u] voiceLimitValue: " + channelState.voiceLimitValue;
                modes += "\n\n[H] mediaVoiceRxEnabled: " + channelState.mediaVoiceRxEnabled;
                modes += "\n\n[I] interactiveEnabled: " + channelState.interactiveEnabled;
                modes += "\n\n[N] freeChatEnabled: " + channelState.freeChatEnabled;
                modes += "\n\n[c] closureEnabled: " + channelState.closureEnabled;
                modes += "\n\n[X] channelBitrate: " + channelState.channelBitrate;
                modes += "\n[x] userTxBitrate: " + channelState.userTxBitrate;
                modes += "\n\n[C] playlist: " + channelState.playlistEnabled;
                modes += "\n[C] playlistData: " + channelState.playlistData;
                modes += "\n\nnotificationEnabled: " + channelState.notificationEnabled;
                modes += "\nnotificationPeriod: " + channelState.notificationPeriod;
                modes += "\n\ntribuneEnabled: " + channelState.tribuneEnabled;
                modes += "\ntribuneDuration: " + channelState.tribuneDuration;

                txt_channel_modes.setText(modes);
            }
        });

        // Like most buttons here, this only delegates to the activity, which decides what happens
        // next.
        setChatActivityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ChatScreenContract) getActivity()).setChatActivity();

            }
        });

        selfCollaborationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatScreenContract) getActivity()).toggleSelfCollaboration();

            }
        });

        // isChecked already holds the new state when the click arrives. Turning the switch off
        // disables self collaboration directly; turning it on goes through the activity's toggle,
        // the same call the button above makes.
        selfCollaborationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selfCollaborationSwitch.isChecked()) {

                    AppContext.instance.disableSelfCollaboration();

                } else {
                    ((ChatScreenContract) getActivity()).toggleSelfCollaboration();
                }

                // Always uncheck after the click. The real state comes back on the next refresh,
                // which checks the switch only when tribuneEnabled is active with time left.
                selfCollaborationSwitch.setChecked(false);

            }
        });

        channelEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ChatScreenContract) getActivity()).openChannelEvent();

            }
        });

        audioOutputSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_audio_output);
        persistentChannelSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_persistent_channel);
        chatHistorySwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_chat_history);
        moderateSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_moderate);
        freeChatSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_free_chat);
        interactiveSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_interactive);
        showUserListSwitch = (SwitchCompat) view.findViewById(tv.ip.school.box.R.id.btn_switch_show_user_list);

        rxQualitySpinner = (AppCompatSpinner) view.findViewById(tv.ip.school.box.R.id.list_rx_quality);
        txQualitySpinner = (AppCompatSpinner) view.findViewById(tv.ip.school.box.R.id.list_tx_quality);
        currentBitrateText = (TextView) view.findViewById(tv.ip.school.box.R.id.txt_current_bitrate);
        visibilitySpinner = (AppCompatSpinner) view.findViewById(tv.ip.school.box.R.id.list_visibility);
        voiceMaskSpinner = (AppCompatSpinner) view.findViewById(tv.ip.school.box.R.id.list_voice_mask);

        // This debug-based choice is overridden further down, where only support staff get the
        // receive quality row.
        View rxQualityContainer = view.findViewById(tv.ip.school.box.R.id.rx_quality_row);
        if (AppContext.debugEnabled) {
            rxQualityContainer.setVisibility(View.VISIBLE);
        } else {
            rxQualityContainer.setVisibility(View.GONE);
        }


        // The try around the activity call means a failing handler leaves the panel unchanged and
        // shows no error. Most delegating buttons below use the same pattern.
        setAvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).openAudioSettings();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        btnAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The advanced settings screen opens only after the user confirms the dialog. A
                // failure to start it is ignored.
                AlertDialog openDialog = new AlertDialog.Builder(getContext())
                        .setTitle(tv.ip.school.box.R.string.btn_labs)
                        .setMessage(tv.ip.school.box.R.string.advanced_options_alert_message)
                        .setPositiveButton(tv.ip.school.box.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Abre os comandos avançados
                                Intent intent = new Intent(getContext(), LabsActivity.class);
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        })
                        .setNegativeButton(tv.ip.school.box.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                openDialog.show();
            }
        });

        sendNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).sendNotification();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        editWelcomeMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).editWelcomeMessage();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        editYoutubePlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).editYoutubePlaylist();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        editYoutubePlaylistView.setVisibility(View.GONE);

        if (AppContext.instance.isGuest()) {
            editYoutubePlaylistView.setVisibility(View.VISIBLE);
        } else {
            editYoutubePlaylistView.setVisibility(View.VISIBLE);
        }

        editWindowFocusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).editWindowFocus();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        // The window focus option is visible to everyone except guests.
        editWindowFocusView.setVisibility(View.VISIBLE);

        if (AppContext.instance.isGuest()) {
            editWindowFocusView.setVisibility(View.GONE);
        }

        editBannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).editBanner();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        refreshBanListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).showBanList();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        refreshMutedListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).showMutedList();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        editTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ((ChatScreenContract) getActivity()).editTopic();
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        audioOutputSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // Reads channelState directly, so channelState must be non-null whenever the view is
        // created. The same holds for the four switches below.
        persistentChannelSwitch.setChecked(AppContext.instance.channelState.persistentEnabled);
        // Sends "+P" or "-P" for the state the click produced. The switch is not forced back here;
        // the next refresh resets it from channelState.
        persistentChannelSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (persistentChannelSwitch.isChecked()) {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+P", "");
                } else {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-P", "");
                }
            }
        });

        chatHistorySwitch.setChecked(AppContext.instance.channelState.chatHistoryEnabled);
        chatHistorySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatHistorySwitch.isChecked()) {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+G", "");
                } else {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-G", "");
                }
            }
        });

        moderateSwitch.setChecked(AppContext.instance.channelState.moderatedEnabled);
        moderateSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moderateSwitch.isChecked()) {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+m", "");
                } else {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-m", "");
                }
            }
        });

        freeChatSwitch.setChecked(AppContext.instance.channelState.freeChatEnabled);
        freeChatSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (freeChatSwitch.isChecked()) {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+N", "");
                } else {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-N", "");
                }
            }
        });

        interactiveSwitch.setChecked(AppContext.instance.channelState.interactiveEnabled);
        interactiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interactiveSwitch.isChecked()) {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+I", "");
                } else {
                    AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-I", "");
                }
            }
        });

        // Support staff get the user list switch and the mode dump button. Other staff get only
        // the dump button, and everyone else gets neither. The switch listener is attached only in
        // this branch.
        if (AppContext.instance.settings.isSupportStaff()) {
            showUserListSwitch.setVisibility(View.VISIBLE);
            showUserListSwitch.setChecked(AppContext.instance.channelState.canShowUserList());
            showUserListSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showUserListSwitch.isChecked()) {
                        AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "+U", "");
                    } else {
                        AppContext.instance.heartEngine.engine.requestSetChannelMode(AppContext.instance.channelId, "-U", "");
                    }
                }
            });

            viewModesButton.setVisibility(View.VISIBLE);
        } else {

            if (AppContext.instance.settings.isStaff()) {
                viewModesButton.setVisibility(View.VISIBLE);
            } else {
                viewModesButton.setVisibility(View.GONE);
            }

            showUserListSwitch.setVisibility(View.GONE);
        }

        ArrayAdapter<String> rxQualityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, rxQualityNames);
        rxQualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rxQualitySpinner.setAdapter(rxQualityAdapter);
        int currentRxQualityId = AppContext.instance.rxQuality.ordinal();

        // Decides the final visibility of the receive quality row, replacing the debug-based
        // choice made earlier.
        if (AppContext.instance.settings.isSupportStaff()) {
            rxQualityContainer.setVisibility(View.VISIBLE);
        } else {
            rxQualityContainer.setVisibility(View.GONE);
        }

        // Uses the same clamp as the refresh runnable, so an ordinal past the last label selects
        // the last label.
        rxQualitySpinner.setSelection((currentRxQualityId > rxQualityNames.size() - 1) ? rxQualityNames.size() - 1 : currentRxQualityId);

        rxQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onItemSelected RX: " + position);
                int currentRxQualityId = AppContext.instance.rxQuality.ordinal();
                if (AppContext.debugEnabled)
                    Log.d("ChannelOptionsFragment", "currentRxQualityId RX: " + currentRxQualityId);
                // Returns early when the position equals the current quality. The initial
                // selection set just above therefore sends no request.
                if (currentRxQualityId == position) return;
                // Only positions 0 and 1 are handled. Each sets the matching RxQuality value and
                // asks the engine for the same index. Any other position does nothing.
                switch (position) {
                    case 0:
                        AppContext.instance.rxQuality = AppContext.RxQuality.DOWNLOAD_QUALITY_ORIGINAL;
                        AppContext.instance.heartEngine.engine.requestRxQuality(0);
                        break;
                    case 1:
                        AppContext.instance.rxQuality = AppContext.RxQuality.DOWNLOAD_QUALITY_LOW;
                        AppContext.instance.heartEngine.engine.requestRxQuality(1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // TX Profile

        List<CaptureSizeProvider> profiles = AppContext.instance.media.profiles.getSizes(AppContext.instance.settings.txHighQuality);
        // A view made again for this fragment starts the labels afresh.
        txProfileNames.clear();

        // Builds one label per capture profile for the txHighQuality setting currently in use.
        for (CaptureSizeProvider s : profiles) {
            // Locale.ENGLISH keeps the digits ASCII. A profile with bitrate 500 and a resolution
            // height of 360 gives "500kbps (360p)".
            String value = String.format(Locale.ENGLISH, "%dkbps (%dp)", s.bitrate, s.getResolution(s.resolutionId).y);

            // Set new label
            ProfileManager profileManager = AppContext.instance.media.profiles;
            int index = s.index;
            boolean highQuality = AppContext.instance.settings.txHighQuality;
            // The label is also stored on the profile manager's own entry at the same index.
            // getSizes is called first when that list is empty, and the label is written only if
            // the index falls inside the list.
            if (profileManager.sizes.isEmpty()) {
                profileManager.getSizes(highQuality);
            }
            if (index < profileManager.sizes.size()) {
                profileManager.sizes.get(index).label = value;
            }

            // Inserting at s.index needs the indices to run 0, 1, 2 in list order. Profiles
            // indexed 0, 1, 2 fill the list in turn. A list whose first index is 1 throws
            // IndexOutOfBoundsException here and aborts onCreateView.
            txProfileNames.add(s.index, value);
        }

        ArrayAdapter<String> txProfileAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, txProfileNames);
        txProfileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        txQualitySpinner.setAdapter(txProfileAdapter);

        // Sets the starting state only; updateSwitchesRunnable keeps it in line with canTransmit
        // afterwards.
        if (AppContext.instance.canTransmit()) {
            txQualitySpinner.setEnabled(true);
        } else {
            txQualitySpinner.setEnabled(false);
        }

        // If the current profile cannot be read, the spinner keeps the adapter's default position
        // 0.
        try {
            CaptureSizeProvider defaultProfile = AppContext.instance.currentTxProfile();

            // Set default selection in the selection list
            txQualitySpinner.setSelection(defaultProfile.index);
        } catch (Exception ex) {
            // ignore
        }

        txQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                       @Override
                                                       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                           if (AppContext.debugEnabled) {
                                                               Log.d("LOGTXPROFILE", "onItemSelected TX: " + position);
                                                           }
                                                           try {
                                                               List<CaptureSizeProvider> profiles = AppContext.instance.media.profiles.getSizes(AppContext.instance.settings.txHighQuality);
                                                               // Acts only when the position differs from the
                                                               // current size and lies inside the list. With
                                                               // current index 2, picking 2 does nothing, while
                                                               // picking 1 out of four profiles stores index 1 in
                                                               // ChatDatabase under the key below, then applies the
                                                               // profile to AppContext and hands it to the
                                                               // activity.
                                                               if (position != AppContext.instance.media.profiles.getCurrentSize(AppContext.instance.settings.txHighQuality).index && position < profiles.size()) {
                                                                   CaptureSizeProvider size = profiles.get(position);
                                                                   AppLog.log("LOGTXPROFILE", "onItemSelected: selectedProfile: " + String.format(Locale.ENGLISH, "Idx: %d (%d kbps @ %d fps)", size.index, size.bitrate, size.fps));

                                                                   // Save
                                                                   ChatDatabase.instance.setIntSetting("default_tx_profile_isx_key", size.index);

                                                                   AppContext.instance.setTxProfile(size);
                                                                   ((ChatScreenContract) getActivity()).setCaptureSizeProvider(size, true);
                                                               }
                                                           } catch (Exception ex) {
                                                               // ignore
                                                           }
                                                       }

                                                       @Override
                                                       public void onNothingSelected(AdapterView<?> parent) {

                                                       }
                                                   }
        );

        // The two visibility labels come from the constructor; refreshes select position 1 for a
        // private channel and 0 for a public one.
        ArrayAdapter<String> visibilityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, visibilityNames);
        visibilityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visibilitySpinner.setAdapter(visibilityAdapter);

        visibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Skips the callback that follows a selection made in code; see
                // visibilityInitialized.
                if (visibilityInitialized) {
                    if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onItemSelected Visibility: " + position);

                    // A user who is neither owner nor moderator changes nothing here. The spinner
                    // is disabled for them by the refresh anyway.
                    if (!AppContext.instance.isOwner() && !AppContext.instance.isModerator()) {
                        return;
                    }

                    switch (position) {
                        case 0:
                            // Public
                            AppContext.instance.setPrivate(false);
                            break;
                        case 1:
                            // Private
                            AppContext.instance.setPrivate(true);

                            // Making the channel private stores the current password under
                            // "last_password". The exit confirmation below writes null under the
                            // same key.
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("last_password", AppContext.instance.getPassword());
                            editor.apply();

                            break;
                    }
                }

                // Whatever the branch, the flag ends up true, so only one callback after each
                // programmatic selection is skipped.
                visibilityInitialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                visibilityInitialized = true;
            }
        });

        // Seven labels, with position 0 being the disabled text. The listener passes the position
        // straight through as the mask preset, so the label order must match the preset numbers.
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.disabled));
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.audio_mask_1));
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.audio_mask_2));
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.audio_mask_3));
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.audio_mask_4));
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.audio_mask_5));
        voiceMaskNames.add(getString(tv.ip.school.box.R.string.audio_mask_6));

        ArrayAdapter<String> voiceMaskAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, voiceMaskNames);
        voiceMaskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceMaskSpinner.setAdapter(voiceMaskAdapter);

        voiceMaskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onItemSelected VoiceMask: " + position);
                AppContext.instance.media.profiles.voiceEngine.setMaskVoicePreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stats
        hideHandler = new Handler();

        // Ten taps within five seconds of the first tap toggle the stats panel. From the fifth tap
        // on, a toast counts the taps still needed.
        setupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap of a run starts the five-second window. If it closes first,
                // hideRunnable resets the count and the run starts over.
                if (clickCount == 0) {
                    hideHandler.postDelayed(hideRunnable, 5 * 1000);
                }

                clickCount++;
                if (clickCount >= 5) {
                    String msgHalf = " tela de estatísticas.";
                    String msgHalf2 = "";
                    String msgHalf3 = "";

                    if (statsVisible) {
                        msgHalf2 = "Desabilitada";
                        msgHalf3 = "ocultar";
                    } else {
                        msgHalf2 = "Habilitada";
                        msgHalf3 = "exibir";
                    }

                    String msg1Falta = "";
                    String msg1Clique = "";
                    // The count left is 10 minus the taps so far. At 7 taps it is 3 and the plural
                    // endings are added; at 9 taps it is 1 and they are dropped.
                    if ((10 - clickCount) == 1) {
                        msg1Falta = "";
                        msg1Clique = "";
                    } else {
                        msg1Falta = "m";
                        msg1Clique = "s";
                    }

                    if (!statsVisible) {
                        msgHalf3 = "exibir";
                    } else {
                        msgHalf3 = "ocultar";
                    }

                    // The verb follows statsVisible before the toggle: "exibir" (show) while the
                    // panel is hidden and "ocultar" (hide) while it is shown.
                    String message = "Falta" + msg1Falta + " " + (10 - clickCount) + " clique" + msg1Clique + " para " + msgHalf3 + " estatisticas.";


                    // At ten taps the countdown is replaced by a message naming the panel's new
                    // state, for example "Desabilitada" when a visible panel is about to be
                    // hidden.
                    if (clickCount >= 10) {
                        message = msgHalf2 + msgHalf;
                    }

                    // From the sixth tap on, a toast from an earlier tap of the same run exists,
                    // so it is cancelled before the new one replaces it.
                    if (clickCount > 5) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                    toast.show();
                }

                // The tenth tap flips the panel, resets the counter, asks the activity to save the
                // new visibility and removes the pending window timeout.
                if (clickCount >= 10) {
                    if (statsVisible) {
                        connectionInfoContainer.setVisibility(View.GONE);
                        statsVisible = false;
                        statsHandler.removeCallbacks(statsRunnable);
                    } else {
                        connectionInfoContainer.setVisibility(View.VISIBLE);
                        statsVisible = true;
                        // One post is enough, because statsRunnable keeps rescheduling itself
                        // while the panel is visible.
                        statsHandler.postDelayed(statsRunnable, 1000);
                    }
                    clickCount = 0;
                    try {
                        ((ChatScreenContract) getActivity()).saveStatsVisibility(statsVisible);
                    } catch (Exception ex) {
                        // ignore
                    }
                    hideHandler.removeCallbacks(hideRunnable);
                }
            }
        });

        // Assigned after the tap listener is built, but before any tap can arrive, so the listener
        // always posts a non-null runnable.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                clickCount = 0;
                hideHandler.removeCallbacks(hideRunnable);
            }
        };

        // The panel is restored when the view is rebuilt while stats are on. Polling resumes in
        // onResume.
        if (statsVisible) {
            connectionInfoContainer.setVisibility(View.VISIBLE);
        }

        // Buffer

        bufferTimeEdit.setText(String.valueOf(AppContext.instance.settings.audioBufferSize));

        // Applies the typed buffer size to the shared settings, hides the keyboard and shows a
        // notice.
        bufferTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String bufferTimeStr = String.valueOf(bufferTimeEdit.getText());
                int bufferTime;
                try {
                    bufferTime = Integer.parseInt(bufferTimeStr);
                } catch (NumberFormatException e) {
                    // Empty or non-numeric text keeps the current size.
                    bufferTimeEdit.setText(String.valueOf(AppContext.instance.settings.audioBufferSize));
                    return;
                }
                // Any text Integer.parseInt accepts is stored, and the field is rewritten in its
                // parsed form, so "0300" becomes 300.
                AppContext.instance.settings.audioBufferSize = bufferTime;
                bufferTimeEdit.setText(String.valueOf(bufferTime));

                // Fecha o teclado
                View view = getActivity().getCurrentFocus();
                // The keyboard is hidden only when some view in the activity has focus, since its
                // window token is needed.
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Only a notice for the user. The new size is carried by settings.audioBufferSize,
                // set above.
                Toast toast = Toast.makeText(getContext(), "Alterando tamanho de buffer. Aguarde uns instantes.", Toast.LENGTH_LONG);
                toast.show();
            }
        });

        exitButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same condition as the label chosen in updateSwitchesRunnable. Only this case
                // asks for confirmation before ending the broadcast; every other user leaves at
                // once through exitChannel(false).
                if ((AppContext.instance.isOwner() || AppContext.instance.isModerator()) && !AppContext.instance.channelState.persistentEnabled && !AppContext.instance.isGuest()) {
                    AlertDialog openDialog = new AlertDialog.Builder(ChannelOptionsFragment.this.getContext())
                            .setTitle("Encerrar transmissão")
                            .setMessage("Todos os usuários serão expulsos do canal e todo o histórico do chat será excluído. Confirma?")
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirmation, the saved password is cleared first, then
                                    // the activity exits the channel, and AppContext leaves it
                                    // last.
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("last_password", null);
                                    editor.apply();

                                    ((ChatScreenContract) getActivity()).exitChannel(false);
                                    AppContext.instance.leaveChannel();
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    openDialog.show();
                } else {
                    ((ChatScreenContract) getActivity()).exitChannel(false);
                }

            }
        });

        complaintButton = (Button) view.findViewById(tv.ip.school.box.R.id.btn_complaint);
        complaintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the report screen. Whether its row is shown is decided in
                // updateSwitchesRunnable and, for guests, below.
                Intent intent = new Intent(getContext(), MyReportActivity.class);
                startActivity(intent);
            }
        });

        View visibility_root_view = view.findViewById(tv.ip.school.box.R.id.root_visibility);

        // These rows are hidden for every user, and nothing in this class shows them again, so
        // their switches and buttons cannot be reached from this panel.
        selfVoiceView.setVisibility(View.GONE);
        channelEventView.setVisibility(View.GONE);
        persistentChannelSwitch.setVisibility(View.GONE);
        chatHistorySwitch.setVisibility(View.GONE);
        visibility_root_view.setVisibility(View.GONE);
        editTopicButton.setVisibility(View.GONE);

        View voiceMaskView = view.findViewById(tv.ip.school.box.R.id.root_voice_mask);
        voiceMaskView.setVisibility(View.GONE);

        // Guests also lose the welcome message, banner, report, topic and ban list rows and the
        // moderation switches. Several of these were already hidden just above.
        if (AppContext.instance.isGuest()) {

            View welcomeMessageView = view.findViewById(tv.ip.school.box.R.id.root_welcome_message);
            View bannerView = view.findViewById(tv.ip.school.box.R.id.root_banner);
            View reportView = view.findViewById(tv.ip.school.box.R.id.root_report);
            View view_edit_topic = view.findViewById(tv.ip.school.box.R.id.root_edit_topic);

            welcomeMessageView.setVisibility(View.GONE);
            voiceMaskView.setVisibility(View.GONE);
            bannerView.setVisibility(View.GONE);
            reportView.setVisibility(View.GONE);
            view_edit_topic.setVisibility(View.GONE);

            moderateSwitch.setVisibility(View.GONE);
            freeChatSwitch.setVisibility(View.GONE);
            interactiveSwitch.setVisibility(View.GONE);
            showUserListSwitch.setVisibility(View.GONE);
            selfVoiceView.setVisibility(View.GONE);
            channelEventView.setVisibility(View.GONE);
            persistentChannelSwitch.setVisibility(View.GONE);
            visibility_root_view.setVisibility(View.GONE);
            editTopicButton.setVisibility(View.GONE);
            chatHistorySwitch.setVisibility(View.GONE);
            banListView.setVisibility(View.GONE);

        }

        return view;
    }

    @Override
    public void onPause() {
        // The base method only marks the call as handled, so no other base pause or resume
        // work runs here.
        super.onPause();

        if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onPause");

        // Stop polling while paused. onResume restarts it only if the panel is visible.
        statsHandler.removeCallbacks(statsRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppContext.debugEnabled) Log.d("ChannelOptionsFragment", "onResume");

        // Polling restarts one second after resuming, not at once, and only when the panel was
        // left visible.
        if (statsVisible) {
            statsHandler.postDelayed(statsRunnable, 1000);
        }
    }
}
