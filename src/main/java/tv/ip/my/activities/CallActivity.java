/*
 * Shows the full-screen view for a one-to-one or group audio or video call held inside a chat
 * channel. The first onResume reads the channel from the launch intent, asks to enter it and lays
 * out audio or video controls. The controller's answers arrive through the ContextEventListener
 * built in createListener, which starts the call, tracks members in users and mediaUsers, starts
 * or stops transmission, and marks the call connected once the media state lists at least two
 * users. Transmission starts only after camera or microphone permission is granted, and initTx
 * retries every 5000 ms until this user is reported as transmitting. Ringtone, ring timeout,
 * control hiding and transmission retry each run on their own Handler; onDestroy cancels them,
 * logs a session analytics event, then hangs up, leaves the channel, or hands the channel on
 * through a REQUEST_ENTER_CHANNEL broadcast.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.chat.AppContext;
import app.chat.AudioController;
import app.chat.ContextEventListener;
import app.chat.JsonResponseCallback;
import app.database.ChatDatabase;
import app.media.AnalyticsTracker;
import app.media.Notification;
import chat.fragment.ChannelConferenceFragment;
import chat.fragment.ProfileFragment;
import app.channel.model.ChannelListener;
import app.client.media.ProfileManager;
import chat.fragment.VideoFragment;
import app.channel.model.ChannelItem;
import app.channel.model.ChannelState;
import app.channel.model.ChatMarker;
import app.channel.model.GroupInfo;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.BluetoothStateRunnable;
import app.ui.listeners.CallRefreshRunnable;
import app.ui.listeners.ChatScreenContract;
import app.ui.listeners.BaseActivity.ChannelOptionsCallback;
import app.ui.listeners.BaseActivity.ConferenceListListener;
import app.ui.listeners.PlayerController;
import app.ui.listeners.BaseActivity.UserListListener;
import app.ui.listeners.BaseActivity.VideoSource;
import app.core.engine.CameraCapture;
import app.core.engine.ChatConnection;
import app.video.VideoFrame;

import org.json.JSONArray;
import org.json.JSONException;

import tv.ip.my.util.AppImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

/**
 * Implements SensorEventListener so proximity readings reach onSensorChanged, and
 * ChatScreenContract so other call components can query and drive this screen; controller, items
 * and isCallScreen are inherited fields, not declared here.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class CallActivity extends BaseActivity2
	implements SensorEventListener, ChatScreenContract {

	public static final int NONE = 0;

	/**
	 * Runs hideControlsRunnable after showControls finishes its slide-in; hideControls and
	 * onDestroy remove it again.
	 */
	public Handler controlsHandler = new Handler();
	/**
	 * Created once, in the first onResume, as a CallRefreshRunnable bound to this activity;
	 * showControls posts it with the requested delay.
	 */
	public Runnable hideControlsRunnable;
	/**
	 * Becomes true only when the slide-in animation ends and false only when the slide-out ends,
	 * so during a 250 ms animation onVideoTap still sees the old value.
	 */
	public boolean controlsVisible;

	public PowerManager powerManager;
	/**
	 * Proximity screen-off lock acquired by turnOnProximitySensor on API 21 and later and released
	 * by turnOffProximitySensor; onDestroy drops the reference after releasing it.
	 */
	public PowerManager.WakeLock wakeLock;

	public SensorManager sensorManager;
	/**
	 * getDefaultSensor returns null on a device without a proximity sensor, and that null is what
	 * turnOnProximitySensor passes to registerListener.
	 */
	public Sensor proximitySensor;

	public ImageButton speakerButton;
	public ImageButton bluetoothButton;
	/**
	 * Audio calls and video calls have separate button rows, each with its own Bluetooth button;
	 * showBluetoothPanel reveals only the one that matches controller.audioOnly.
	 */
	public ImageButton bluetoothVideoButton;

	public VideoFragment videoFragment;
	public TextView labelText;

	public TextView nickText;

	public AppImageView avatarView;
	public TextView statusText;
	public View audioCallMargin;
	public Chronometer callTimer;
	public View buttonsView;
	public View topView;

	/**
	 * Both handlers are created in onCreate, which is why stopRingtone null-checks them;
	 * ringTimeoutHandler carries busyRunnable and closeHandler carries closeRunnable.
	 */
	public Handler closeHandler;
	public Handler ringTimeoutHandler;
	/**
	 * When true, onDestroy keeps the channel data and broadcasts REQUEST_ENTER_CHANNEL instead of
	 * clearing it; set by the channel-switch checks in onNewIntent and onResume and by
	 * onNeedClose.
	 */
	public boolean retainChannelData = false;
	/**
	 * Set together with retainChannelData once leaveChannel has already been called here, so
	 * onDestroy does not hang up or leave the channel a second time.
	 */
	public boolean skipCleanup = false;

	public MediaPlayer ringtonePlayer;

	/**
	 * Wall-clock time at creation; onDestroy subtracts it to report the session length in whole
	 * seconds.
	 */
	public long startTime;
	/**
	 * Running maximum of the media-user count over the call, raised in onMediaStateChange and
	 * reported as member_count when the screen is destroyed.
	 */
	public int memberCount = 0;

	/**
	 * users holds everyone in the channel, mediaUsers the entries of the latest media state, and
	 * otherUsers is only handed to the conference list; each is wrapped by
	 * Collections.synchronizedList, so single add, remove and clear calls are atomic.
	 */
	public List<ChannelItem> users = Collections.synchronizedList( new ArrayList<>() );
	public List<ChannelItem> mediaUsers = Collections.synchronizedList( new ArrayList<>() );
	public List<ChannelItem> otherUsers = Collections.synchronizedList( new ArrayList<>() );

	/**
	 * Obtained lazily in onResume, onDestroy and showMessageNotification, whichever runs first.
	 */
	public NotificationManager notificationManager = null;
	public NotificationCompat.Builder notificationBuilder;
	/**
	 * Once true, onEnterChannel skips its own showCallNotification call; updateCallHeader and
	 * onNewMessage still repost the notification.
	 */
	public boolean notificationShown = false;

	/**
	 * Guards the one-time layout in onResume, so later resumes only refresh controller state and
	 * repeat the channel-switch check.
	 */
	public boolean setupDone = false;

	public View conferenceView;

	public View videoContentFrame;
	public View audioCallButtons;
	public View videoCallButtons;

	public View cameraView;
	/**
	 * Guards the one-time call start in onEnterChannel, because the channel can be entered again,
	 * for example after onTimeChanged requests entry anew.
	 */
	public boolean callSetup = false;

	/**
	 * Set once, when the media state first lists at least two users; from then on the hang-up
	 * button cancels invites to the users list instead of the callees, and updateCallHeader names
	 * the media users.
	 */
	public boolean callConnected = false;
	/**
	 * Read from the EXTRA_GROUP_CALL and EXTRA_MY_GROUP_CALL extras in the first onResume; when
	 * both are true, onEnterChannel starts the call with this user as the caller.
	 */
	public boolean isGroupCall = false;
	public boolean isMyGroupCall = false;
	/**
	 * Until ringTimeoutRunnable sets this, updateCallHeader leaves the name and avatar unchanged
	 * for a call that has not connected yet.
	 */
	public boolean ringTimeoutPassed = false;

	/**
	 * Set through setConferenceListListener and cleared by removeConferenceListListener; each
	 * member-list update casts it to ChannelConferenceFragment.
	 */
	public ConferenceListListener conferenceListener;

	/**
	 * Channel id recorded when onEnterChannel sets up the call; onNewIntent and onResume compare
	 * the controller's channel with it, ignoring case, and leave and finish on a mismatch.
	 */
	public String savedChannel;

	/**
	 * Carries ringTimeoutRunnable only; closeActivity and onDestroy remove it.
	 */
	public Handler callTimeoutHandler = new Handler();

	/**
	 * Posted 3000 ms after call setup; once it runs, the header may show the callee, caller or
	 * group name and avatar while the call still rings.
	 */
	public Runnable ringTimeoutRunnable = new Runnable() {

							@Override
							public void run() {

								// The controller is told first, and the flag is set before
								// updateCallHeader so that method already takes the ring-timeout
								// branch.
								controller.onRingTimeout();

								ringTimeoutPassed = true;
								updateCallHeader();
							}
						};
	public Handler startTxHandler = new Handler();
	/**
	 * Retry step of the transmission loop: initTx posts this 5000 ms ahead while this user is not
	 * yet reported as transmitting, and it calls initTx again, which may post it once more.
	 */
	public Runnable startTxRunnable = new Runnable() {

							@Override
							public void run() {

								if (AppContext.debugEnabled) {
									Log.d("CallActivity", "CALLLOG: startTxRunnable run()");
								}

								if (AppContext.debugEnabled) {
									Log.d("CallActivity", "CALLLOG: onMediaStateChange remove callbacks startTxHandler");
								}

								startTxHandler.removeCallbacks(startTxRunnable);

								initTx();
							}
						};
	/**
	 * Wraps closeActivity so it can be posted on closeHandler; stopRingtone removes any pending
	 * copy.
	 */
	public Runnable closeRunnable = new Runnable() {

							@Override
							public void run() {

								closeActivity();
							}
						};
	/**
	 * Posted by playCallingTone one minute ahead; if stopRingtone has not removed it by then, the
	 * call ends through endBusyCall.
	 */
	public Runnable busyRunnable = new Runnable() {

						@Override
						public void run() {

							endBusyCall();
						}
					};

	/**
	 * Answer to startTx's camera and microphone request in a video call: granting starts the local
	 * players and then transmission, denying stops transmission.
	 */
	public PermissionListener videoPermissionListener = new PermissionListener() {

						@Override
						public void onPermissionGranted() {

							initVideoTx();
						}

						@Override
						public void onPermissionDenied(ArrayList<String> deniedPermissions) {

							stopTx();
						}
					};

	/**
	 * Answer to startTx's microphone-only request in an audio call: granting goes straight to
	 * initTx, denying stops transmission.
	 */
	public PermissionListener audioPermissionListener = new PermissionListener() {

						@Override
						public void onPermissionGranted() {

							initTx();
						}

						@Override
						public void onPermissionDenied(ArrayList<String> deniedPermissions) {

							stopTx();
						}
					};

	/**
	 * Builds the static layout and wires every button; the channel, the call kind and the video
	 * fragment wait for onResume because they depend on the launch intent and on controller state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity","onCreate()" );
		}

		// Set before super.onCreate, so anything the base class reads during its own onCreate
		// already sees the call-screen flag.
		isCallScreen = true;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_call);

		// Lets the call show over the lock screen, turns the display on when it opens, and keeps
		// the display on for as long as the window is shown.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// On API 21 and later the status bar gets an opaque black background in place of a
		// translucent one.
		if (Build.VERSION.SDK_INT >= 21) {
			Window w = this.getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.setStatusBarColor(Color.BLACK);
		}

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		ImageButton btnChat;
		// The chat, share and invite buttons are wired here but hidden again at the end of
		// onCreate.
		btnChat = (ImageButton) findViewById( R.id.btn_chat );
		btnChat.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent( CallActivity.this, MyConversationListActivity.class );
						startActivity( intent );
					}
				} );

		conferenceView = findViewById( R.id.conference_view );

		videoContentFrame = findViewById( R.id.video_content_frame );

		cameraView = findViewById( R.id.cameraview );

		audioCallButtons = findViewById( R.id.audio_call_buttons );

		videoCallButtons = findViewById( R.id.video_call_buttons );

		buttonsView = findViewById( R.id.buttons_view );
		topView = findViewById( R.id.top_view );

		ImageButton btnOpenConferenceView;
		// Opening and closing the member panel only toggles conference_view; onBackPressed also
		// closes it.
		btnOpenConferenceView = (ImageButton) findViewById( R.id.btn_open_conference_view );
		btnOpenConferenceView.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						conferenceView.setVisibility( View.VISIBLE );
					}
				} );

		ImageButton btnCloseConferenceView;
		btnCloseConferenceView = (ImageButton) findViewById( R.id.btn_close_conference_view );
		btnCloseConferenceView.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						conferenceView.setVisibility( View.GONE );
					}
				} );

		ImageButton btnShare;
		btnShare = (ImageButton) findViewById( R.id.btn_share );
		btnShare.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						controller.shareChannel( CallActivity.this );
					}
				} );

		ImageButton btnInvite;
		btnInvite = (ImageButton) findViewById( R.id.btn_invite );
		btnInvite.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Opens the contact picker for several users; the chosen ids come back to
						// onActivityResult under request code 1, which sends them a call invite.
						Intent intent = new Intent( CallActivity.this, MyUserListActivity.class );
						intent.putExtra( "EXTRA_TYPE", 1 );
						intent.putExtra( "ACTION_CHOSE_MULTIPLE", true );
						intent.putExtra( "EXTRA_TITLE", getString(R.string.contacts) );
						startActivityForResult( intent, 1 );
					}
				} );

		// Starts hidden; refreshControls decides later whether showBluetoothPanel or
		// hideBluetoothPanel applies.
		bluetoothButton = (ImageButton) findViewById( R.id.btn_bluetooth );

		speakerButton = (ImageButton) findViewById( R.id.btn_speaker );
		speakerButton.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// toggle the speakerphone, stopping Bluetooth SCO first if it is on
						AudioController audioController = controller.audioController;
						Log.d( "AudioController", "toggleSpeakerState current: " + audioController.speakerOn );
						// XOR with true flips the flag: true becomes false and false becomes true.
						audioController.speakerOn ^= true;

						if (audioController.audioManager.isBluetoothScoOn()) {
							Log.d( "AudioController", "stopping SCO" );
							audioController.audioManager.setBluetoothScoOn( false );
							audioController.audioManager.stopBluetoothSco();
						}

						Log.d( "AudioController", "setSpeakerphoneOn: " + audioController.speakerOn );
						audioController.audioManager.setSpeakerphoneOn( audioController.speakerOn );
						refreshControls();
					}
				} );

		bluetoothButton.setVisibility( View.GONE );

		bluetoothButton.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The argument is false for the audio-call row here and true for the
						// video-call row's button.
						controller.audioController.toggleBluetoothState( false );
						refreshControls();
					}
				} );

		ImageButton buttonMute;
		buttonMute = (ImageButton) findViewById( R.id.btn_mute );
		buttonMute.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Muting acts only while transmission runs; otherwise the click changes
						// neither the microphone nor the button.
						if (controller.isTxRunning()) {
							if (controller.micMuted) {
								controller.unmuteMic();
								// Selection state marks the muted microphone: selected with a
								// transparent filter when muted, unselected with no filter when
								// live.
								setToggleState( (ImageButton) view, false );
							}
							else {
								controller.muteMic();
								setToggleState( (ImageButton) view, true );
							}
						}
					}
				} );

		bluetoothVideoButton = (ImageButton) findViewById( R.id.btn_bluetooth_videocall );
		bluetoothVideoButton.setVisibility( View.GONE );

		bluetoothVideoButton.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						controller.audioController.toggleBluetoothState( true );
						refreshControls();
					}
				} );

		ImageButton buttonCamera;
		buttonCamera = (ImageButton) findViewById( R.id.btn_camera );
		buttonCamera.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The camera toggles only in a video call that is transmitting;
						// isVideoStreamReady picks the direction, and cameraOff is set before the
						// change so onAppForeground does not resume video the user turned off.
						if (controller.isTxRunning() &&
							!controller.audioOnly) {

							if (isVideoStreamReady()) {
								try {
									controller.cameraOff = true;
									pauseVideo();
								}
								catch( Exception e ) {
									e.printStackTrace();
								}
							}
							else {
								try {
									controller.cameraOff = false;
									resumeVideo();
								}
								catch( Exception e ) {
									e.printStackTrace();
								}
							}

							// The icon follows controller.cameraOff even when pauseVideo or
							// resumeVideo threw and the exception was only printed.
							setToggleIcon( (ImageButton) view, controller.cameraOff, R.drawable.ic_videocam_off_48dp, R.drawable.ic_videocall_48dp );
						}
					}
				} );

		ImageButton buttonSpeakerMute;
		buttonSpeakerMute = (ImageButton) findViewById( R.id.btn_speaker_mute );
		buttonSpeakerMute.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Turns all received audio off or on; speakerMuted mirrors the choice for
						// the icon and is reset to false in onDestroy.
						if (controller.audioOutputEnabled) {
							controller.speakerMuted = true;
							controller.setAudioOutputEnabled( false );
						}
						else {
							controller.speakerMuted = false;
							controller.setAudioOutputEnabled( true );
						}

						setToggleIcon( (ImageButton) view, controller.speakerMuted, R.drawable.ic_speaker_off_48dp, R.drawable.ic_speaker_48dp );
					}
				} );

		ImageButton buttonMicMute;
		buttonMicMute = (ImageButton) findViewById( R.id.btn_mic_mute );
		buttonMicMute.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Same microphone toggle as btn_mute, but this row shows the state by
						// swapping icons instead of selection.
						if (controller.isTxRunning()) {
							if (controller.micMuted) {
								controller.unmuteMic();
							}
							else {
								controller.muteMic();
							}

							setToggleIcon( (ImageButton) view, controller.micMuted, R.drawable.ic_mic_off_48dp, R.drawable.ic_mic_48dp );
						}
					}
				} );

		ImageButton buttonHangout;
		buttonHangout = (ImageButton) findViewById( R.id.btn_hangout );
		buttonHangout.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Hang-up runs in two modes, both skipped when signaling is disabled:
						// before connection it cancels the invites sent to the callees, after
						// connection it cancels invites to everyone in users and sends each of
						// them USERBUSY; closeActivity runs in every case.
						if (!callConnected) {
							if (!controller.settings.signalingDisabled) {
								if (controller.callees.size() > 0) {
									// The first callee id counts as a group when the database
									// knows a group under it; then a single group cancel goes out
									// and no USERBUSY is sent per member.
									boolean isGroup = ChatDatabase.instance.getGroup( controller.callees.get( 0 ) ) != null;
									controller.servicesController.cancelInvite( controller.callees, isGroup, null );

									if (!isGroup) {
										for( String nick : controller.callees ) {
											controller.sendChatEvent( "USERBUSY", nick, false );
										}
									}
								}
							}
						}
						else {
							if (!controller.settings.signalingDisabled) {
								ArrayList<String> nicks = new ArrayList<>();

								for( ChannelItem item : users ) {
									// channelKey holds each member's nick, which is what
									// cancelInvite and sendChatEvent receive.
									nicks.add( item.channelKey );
								}

								if (nicks.size() > 0) {
									controller.servicesController.cancelInvite( nicks, false, null );

									for( String nick : nicks ) {
										controller.sendChatEvent( "USERBUSY", nick, false );
									}
								}
							}
						}

						closeActivity();
					}
				} );

		labelText = (TextView) findViewById( R.id.txt_label );
		statusText = (TextView) findViewById( R.id.txt_status );
		nickText = (TextView) findViewById( R.id.txt_nick );
		avatarView = (AppImageView) findViewById( R.id.img_avatar );
		// The chronometer id comes from the tv.ip.permission R class, not from the app's own
		// resources.
		callTimer = (Chronometer) findViewById( tv.ip.permission.R.id.chronometer );

		audioCallMargin = findViewById( R.id.audio_call_margin );

		// Created on the main thread during onCreate, so their runnables run on the UI thread.
		ringTimeoutHandler = new Handler();
		closeHandler = new Handler();

		// The member list fragment is added once at creation; its view sits inside
		// conference_view, which the open and close buttons show and hide.
		ChannelConferenceFragment fragment = new ChannelConferenceFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add( R.id.conference_fragment, fragment );
		fragmentTransaction.commit();

		startTime = System.currentTimeMillis();

		btnInvite.setVisibility( View.GONE );
		btnShare.setVisibility( View.GONE );
		btnChat.setVisibility( View.GONE );
	}

	/**
	 * Tears the call down in a fixed order: analytics, pending timers, ringtone, chronometer,
	 * notification, proximity sensor, controller audio flags, then the channel itself, and finally
	 * it may restart the launcher activity when the app is to close.
	 */
	@Override
	public void onDestroy() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity","onDestroy()" );
		}

		if (AppContext.debugEnabled) {
			Log.d( "CALLLOGCLOSE", "CallActivity.onDestroy()" );
		}

		super.onDestroy();

		// Example: created at 10 000 ms and destroyed at 135 500 ms gives 125 500 ms, and integer
		// division by 1000 reports 125 seconds, dropping the remainder.
		long duration = System.currentTimeMillis() - startTime;
		AnalyticsTracker tracker = controller.getAnalytics();
		String channel = controller.channelId;
		long durationSeconds = duration / 1000L;
		int count = this.memberCount;

		Bundle bundle = new Bundle();
		bundle.putString( "channel", channel );
		bundle.putLong( "duration", durationSeconds );
		// memberCount is an int but is stored as a long under member_count.
		bundle.putLong( "member_count", count );
		tracker.logEvent( AnalyticsTracker.AnalyticsEvent.CALL_SESSION, bundle );

		// Removes the ring timeout and the transmission retry so neither runs against a destroyed
		// activity.
		callTimeoutHandler.removeCallbacks( ringTimeoutRunnable );
		startTxHandler.removeCallbacks( startTxRunnable );

		stopRingtone();

		try {
			callTimer.stop();

		}
		catch( Exception e ) {
		}

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		}

		try {
			// Below API 26 the ongoing call notification under id 3 is removed; from API 26 the
			// same id is replaced by the app's foreground notification. Any exception from either
			// is swallowed.
			if (Build.VERSION.SDK_INT < 26) {
				notificationManager.cancel( 3 );
			}
			else {
				notificationManager.notify( 3, AppContext.buildForegroundNotification( this ) );
			}

		}
		catch( Exception e ) {
		}

		turnOffProximitySensor();

		// Dropped after turnOffProximitySensor has released it, so a later turnOnProximitySensor
		// creates a fresh lock.
		wakeLock = null;

		controlsHandler.removeCallbacks( hideControlsRunnable );

		// The microphone, camera and speaker flags live on the controller and outlive this screen,
		// so they are reset to their defaults here.
		controller.unmuteMic();

		controller.cameraOff = false;
		controller.speakerMuted = false;

		// Unless the channel was already left, a call this user placed is hung up entirely while
		// any other call only leaves the channel, keeping its data when retainChannelData is set.
		if (!skipCleanup) {
			if (controller.isMyCall()) {
				controller.hangUpCall();
			}
			else {
				controller.leaveChannel( retainChannelData, false );
			}
		}

		if (AppContext.debugEnabled) {
			Log.d( "CallActivity", "CALLLOG: onDestroy: retainChannelData" + retainChannelData );
		}

		// Without retained data the channel state is cleared; with it audioOnly is reset and a
		// local broadcast asks another screen to enter the same channel.
		if (!retainChannelData) {
			controller.clearChannelData();
		}

		else {
			controller.audioOnly = false;

			Intent intent = new Intent( "REQUEST_ENTER_CHANNEL" );
			intent.putExtra( "EXTRA_CHANNEL", controller.channelId );
			LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
		}
		Log.d("AUDIOLOG", "CallActivity::onDestroy()");
		// The controller learns that the call screen is gone only after the channel has been
		// handled above.
		controller.onCallScreenDestroyed();
		// When the controller decides the app should close, the launcher activity is started with
		// FLAG_ACTIVITY_CLEAR_TOP and the controller is marked as closing.
		if(controller.shouldCloseApp(this)) {
			if (AppContext.debugEnabled) {
				Log.d( "CALLLOGCLOSE", "CallActivity.onDestroy() -> CloseApp" );
			}

			Intent i=new Intent(this, MyInitActivity.class);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setAction(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			controller.setAppClosing( true );
		}
	}

	/**
	 * Handles a relaunch while this screen exists: an intent for a different channel makes it
	 * leave and finish, and the notification's close action ends the call.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "onNewIntent()" );
		}

		super.onNewIntent( intent );

		Bundle extras = intent.getExtras();
		if (null != extras) {
			String channelId = extras.getString( "EXTRA_CHANNEL" );
			// The new channel name is set on the controller before the comparison below, so
			// channelId already holds the incoming channel.
			controller.setChannelName( channelId );
			boolean inRoom = extras.getBoolean( "EXTRA_INSIDE_CHANNEL", false );

			// savedChannel stays null until onEnterChannel sets up the call, so an intent that
			// arrives earlier never triggers the switch.
			if (controller.channelId != null &&
				savedChannel != null &&
				!controller.channelId.equalsIgnoreCase( savedChannel )) {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onNewIntent: mAppController.getChannel() != null" );
				}

				// With both flags set, onDestroy skips the hang-up and broadcasts
				// REQUEST_ENTER_CHANNEL for the channel now held by the controller.
				retainChannelData = true;
				controller.leaveChannel( true, inRoom );
				skipCleanup = true;

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onNewIntent != channel -> finish" );
				}

				if (AppContext.debugEnabled) {
					Log.d( "CALLLOGCLOSE", "CallActivity.onNewIntent()" );
				}

				finish();

				return;
			}
		}

		String action = intent.getAction();

		intent.getBooleanExtra( "FORCE", false );

		if (action == null) {
			return;
		}
		else if (action.equals( "close" )) {
			closeActivity();
		}
	}
	@Override
	public void onPause() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity","onPause()" );
		}

		super.onPause();
	}

	/**
	 * The first resume performs setup from the intent; every resume then marks the controller as
	 * transmitting, enables audio output, refreshes state, and finishes if the controller has
	 * moved to another channel.
	 */
	@Override
	public void onResume() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity","onResume()" );
		}

		if (AppContext.debugEnabled) {
			Log.d("CallActivity","CALLLOG: setupActivity()" );
		}

		if (!setupDone) {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				String channelId = bundle.getString( "EXTRA_CHANNEL" );
				isGroupCall = bundle.getBoolean( "EXTRA_GROUP_CALL", false );
				isMyGroupCall = bundle.getBoolean( "EXTRA_MY_GROUP_CALL", false );

				controller.setChannelName( channelId );
				requestEnterChannel();
			}
			else {
				// Without extras there is no channel to enter, so the mode switches to exit and
				// the screen finishes; the setup below still runs on the finishing activity.
				controller.channelMode = AppContext.ChannelMode.EXIT_TRANSMISSION;

				if (AppContext.debugEnabled) {
					Log.d( "CALLLOGCLOSE", "CallActivity.setupActivity()" );
				}

				finish();
			}

			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
			}

			// Notification channels exist only from API 26, and the ongoing call notification is
			// posted on this low-importance one.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationChannel notificationChannel = new NotificationChannel(
					"inside_channel_notification_channel",
					getString( R.string.inside_channel_notification_channel ),
					NotificationManager.IMPORTANCE_LOW );

				if (notificationManager != null) {
					notificationManager.createNotificationChannel( notificationChannel );
				}
			}

			// Initial ringing layout: avatar shown, video frame and camera preview hidden until
			// transmission starts or the call connects.
			statusText.setText( R.string.outgoing_call_ringing );
			avatarView.setVisibility( View.VISIBLE );
			videoContentFrame.setVisibility( View.GONE );

			cameraView.setVisibility( View.GONE );

			audioCallMargin.setVisibility( View.VISIBLE );

			// audioOnly decides the layout once: an audio call shows the audio row, a video call
			// adds VideoFragment into video_content_frame and shows the video row.
			if (controller.audioOnly) {
				audioCallButtons.setVisibility( View.VISIBLE );
				videoCallButtons.setVisibility( View.GONE );
				labelText.setText( R.string.audio_call_label );
			}
			else {
				if (videoFragment == null) {
					videoFragment = new VideoFragment();

				}
				FragmentManager fragmentManager = getSupportFragmentManager();

				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add( R.id.video_content_frame, videoFragment );
				fragmentTransaction.commit();

				audioCallButtons.setVisibility( View.GONE );
				videoCallButtons.setVisibility( View.VISIBLE );
				labelText.setText( R.string.video_call_label );
				videoContentFrame.setVisibility( View.VISIBLE );

			}

			setupDone = true;

			hideControlsRunnable = new CallRefreshRunnable( this );
		}

		// Set on every resume, after the one-time setup, so returning to the screen marks the
		// controller as transmitting again.
		controller.channelMode = AppContext.ChannelMode.TRANSMISSION;

		super.onResume();

		controller.setAudioOutputEnabled( true );
		controller.refreshState();

		// Same channel-switch check as in onNewIntent; here the activity also unregisters from the
		// controller before finishing.
		if (controller.channelId != null &&
			savedChannel != null &&
			!controller.channelId.equalsIgnoreCase( savedChannel )) {

			if (AppContext.debugEnabled) {
				Log.d("CallActivity", "CALLLOG: onResume: mAppController.getChannel() != null" );
			}

			retainChannelData = true;
			controller.leaveChannel( true, false );
			skipCleanup = true;

			if (AppContext.debugEnabled) {
				Log.d("CallActivity", "CALLLOG: onResume != channel -> finish" );
			}

			if (AppContext.debugEnabled) {
				Log.d( "CALLLOGCLOSE", "CallActivity.onResume()" );
			}

			controller.unregisterActivity( this );
			finish();
		}
	}

	/**
	 * Back never leaves the call: it pops a stacked fragment such as an open profile, otherwise
	 * closes the member panel, otherwise shows the controls for 5000 ms in a video call, and in an
	 * audio call with nothing open it does nothing.
	 */
	@Override
	public void onBackPressed() {

		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		}
		else if (conferenceView.getVisibility() == View.VISIBLE) {
			conferenceView.setVisibility( View.GONE );
		}
		else if (!controller.audioOnly) {
			showControls( 5000 );
		}
	}

	/**
	 * Used only by btn_mute; the other toggle buttons show their state by swapping icons through
	 * setToggleIcon.
	 */
	public void setToggleState(ImageButton button, boolean enabled) {

		if (enabled) {
			button.setSelected( true );
			button.setColorFilter( Color.TRANSPARENT );
		}
		else {
			button.setSelected( false );
			button.setColorFilter( null );
		}
	}

	/**
	 * trueIcon is shown when enabled is true; for example the camera button shows
	 * ic_videocam_off_48dp while cameraOff is true.
	 */
	public void setToggleIcon(ImageButton button, boolean enabled, int trueIcon, int falseIcon) {

		if (enabled) {
			button.setImageDrawable( ContextCompat.getDrawable( this, trueIcon ) );
		}
		else {
			button.setImageDrawable( ContextCompat.getDrawable( this, falseIcon ) );
		}
	}

	/**
	 * Can run when nothing is registered or held: unregistering an absent listener changes
	 * nothing, and the lock is released only while held.
	 */
	public final void turnOffProximitySensor() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: turnOffProximitySensor()" );
		}

		sensorManager.unregisterListener( this );

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	/**
	 * Only acts on proximity readings and only changes the screen below API 21; on newer devices
	 * the wake lock turns the display off instead.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "onSensorChanged()" );
		}

		// A reading at or above half the sensor's maximum range counts as far; with a 5.0 cm
		// maximum the threshold is 2.5, so 5.0 is far and 0.0 is near.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			Window w = getWindow();
			w.getAttributes();

			ViewGroup contentViewGroup = (ViewGroup) w.getDecorView().findViewById( android.R.id.content );
			View rootView = contentViewGroup.getChildAt( 0 );
			// getRootView climbs to the top of the hierarchy, so the background colour is set on
			// the window's decor view, not on the layout.
			rootView = rootView.getRootView();

			// below API 21 the screen is blanked by hand while the phone is near the ear
			if (event.values[0] >= event.sensor.getMaximumRange() / 2.0f) {

				if (Build.VERSION.SDK_INT < 21) {
					showSystemUi();
					rootView.setBackgroundColor( AppContext.resolveColor( this, R.color.white ) );
					contentViewGroup.getChildAt( 0 ).setVisibility( View.VISIBLE );
				}

			}
			else {
				if (Build.VERSION.SDK_INT < 21) {
					hideSystemUi();
					rootView.setBackgroundColor( AppContext.resolveColor( this, R.color.black ) );
					contentViewGroup.getChildAt( 0 ).setVisibility( View.INVISIBLE );
				}

			}
		}
	}

	/**
	 * Only audio calls heard through the earpiece use the sensor: video calls and connected
	 * Bluetooth or wired headsets return before registering. onEnterChannel and onAppForeground
	 * call this.
	 */
	@SuppressLint("InvalidWakeLockTag")
	public final void turnOnProximitySensor() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: turnOnProximitySensor()" );
		}

		if (!controller.audioOnly) {
			return;
		}
		if (controller.audioController.isBluetoothConnected()) {
			return;
		}
		if (controller.audioController.isHeadsetConnected()) {
			return;
		}

		sensorManager.registerListener( this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL );

		// An already held lock is kept, so repeated calls leave one lock acquired while the
		// listener is registered again each time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					return;
				}
			}
			wakeLock = powerManager.newWakeLock( PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "CallActivity:SCREEN_LOCK" );
			wakeLock.acquire();
		}

	}

	/**
	 * runOnUiThread runs the BluetoothStateRunnable at once when already on the UI thread and
	 * posts it otherwise, so callbacks from any thread can call this.
	 */
	public void refreshControls() {

		runOnUiThread( new BluetoothStateRunnable( this ) );
	}

	/** The Bluetooth route button of the current call kind (BluetoothStateRunnable). */
	public void showBluetoothPanel() {

		if (controller.audioOnly) {
			bluetoothButton.setVisibility( View.VISIBLE );
		}
		else {
			bluetoothVideoButton.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Hides both rows' Bluetooth buttons, whatever the call kind.
	 */
	public void hideBluetoothPanel() {

		bluetoothButton.setVisibility( View.GONE );
		bluetoothVideoButton.setVisibility( View.GONE );
	}

	/**
	 * Supplies the controller's event listener for this screen; most handlers that touch views
	 * first return when isFinishingOrDestroyed reports the activity as finishing or gone.
	 */
	@Override
	public ContextEventListener createListener() {

		return new ContextEventListener(this) {

			@Override
			public void onTxStateChange(boolean enabled, boolean mediaVoice) {

				if (AppContext.debugEnabled) {
					if (AppContext.debugEnabled) {
						Log.d("CallActivity", "CALLLOG: onTxStateChange() txEnabled: " + enabled + ", mediaVoice: " + mediaVoice );
					}
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				// On a video call the camera preview replaces the avatar before startTx asks for
				// permissions; either way the media state is requested afresh.
				if (enabled) {
					if (!controller.audioOnly) {
						avatarView.setVisibility( View.GONE );
						cameraView.setVisibility( View.VISIBLE );
					}

					startTx();
				}
				else {
					stopTx();
				}

				requestMediaState();
			}

			@Override
			public void onNewMessage(boolean channelMode, boolean F, boolean privateMessage, String channel) {

				// showMessageNotification filters out everything but private messages, while the
				// call notification is reposted for every message.
				showMessageNotification( channelMode, F, privateMessage, channel, true );
				showCallNotification();
			}

			@Override
			public void onConnectionClosed() {

			}

			@Override
			public void onConnectionFailed() {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onConnectionFailed()" );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				// A failed connection ends the call the same way as a busy callee: ringtone
				// released, screen closed.
				endBusyCall();
			}

			@Override
			public void onAudioDeviceChanged() {

				// refreshControls already posts to the UI thread, so the wrapper only adds one
				// more hop.
				CallActivity.this.runOnUiThread( new Runnable() {

					@Override
					public void run() {

						refreshControls();
					}
				} );
			}

			@Override
			public void onNotification(Notification notification) {

				// the single callee answered that they are busy
				if (notification.type == Notification.NotificationType.NOTIFICATION_CTCP &&
					notification.message.toLowerCase().startsWith( "USERBUSY".toLowerCase() ) &&
					controller.getCalleeCount() == 1 &&
					controller.getFirstCallee().equalsIgnoreCase( notification.sender )) {
					// Busy shows for 2 seconds before endBusyCall closes the screen; new Handler()
					// binds to the looper of the thread that delivers the notification.
					statusText.setText( R.string.busy );

					new Handler().postDelayed( new Runnable() {

									@Override
									public void run() {

										endBusyCall();
									}
								},
						DateUtils.SECOND_IN_MILLIS * 2 );
				}
			}

			@Override
			public void onAppInBackground() {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onAppInBackground()" );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				// The camera is paused without touching cameraOff, so onAppForeground resumes it
				// unless the user had turned it off.
				turnOffProximitySensor();

				pauseVideo();
			}

			@Override
			public void onStartingEngine() {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onStartingEngine()" );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				statusText.setText( R.string.connecting );
			}

			// The base handler runs first; channel entry is then requested again and ringing
			// shown, and the following onEnterChannel skips call setup because callSetup is
			// already true.
			@Override
			public void onTimeChanged(long time) {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onUserSignedIn() " + time );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				super.onTimeChanged( time );

				requestEnterChannel();

				statusText.setText( R.string.outgoing_call_ringing );
			}

			// Duplicates are checked ignoring case: Alice joining while alice is listed adds
			// nothing, but the conference list is refreshed either way.
			@Override
			public void onUserJoin(String nick) {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onUserJoin() " + "nick: " + nick );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				ChannelItem newItem = new ChannelItem( nick );
				ChannelItem existing = null;

				for( ChannelItem item : users ) {
					if (item.channelKey.toLowerCase().equals( nick.toLowerCase() )) {
						existing = item;
						break;
					}
				}

				if (existing == null) {
					users.add( newItem );
				}

				if (conferenceListener != null) {
					((ChannelConferenceFragment) conferenceListener).updateMemberList( mediaUsers, otherUsers, users );
				}
			}

			// Removes the first entry matching the nick, ignoring case, from users and mediaUsers;
			// memberCount keeps its maximum.
			@Override
			public void onUserLeave(String nick, Notification.ChannelLeftReason reason) {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onUserLeave() " + "nick: " + nick + ", reason: " + reason.name() );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				removeUserByNick( nick, users );
				removeUserByNick( nick, mediaUsers );

				if (conferenceListener != null) {
					((ChannelConferenceFragment) conferenceListener).updateMemberList( mediaUsers, otherUsers, users );
				}
			}

			// The parameter shadows the field, so the field is always reached as
			// CallActivity.this.users; its contents are replaced wholesale.
			@Override
			public void onUserList(List<ChannelItem> users) {

				if (AppContext.debugEnabled) {
					// The logged size is the list before replacement.
					Log.d("CallActivity", "CALLLOG: onUserList: " + CallActivity.this.users.size() );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				CallActivity.this.users.clear();
				CallActivity.this.users.addAll( users );

				if (conferenceListener != null) {
					((ChannelConferenceFragment) conferenceListener).updateMemberList( mediaUsers, otherUsers, CallActivity.this.users );
				}
			}

			// Clears the saved password, warns the user and finishes directly with exit mode,
			// without going through closeActivity; onDestroy still removes the ring timeout.
			@Override
			public void onKicked(String channel, String kickedBy) {

				if (AppContext.debugEnabled) {
					Log.d( "CALLLOGCLOSE", "CallActivity.onKicked()" );
				}

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onKicked() channel: " + channel + ", kickedBy: " + kickedBy );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				// Putting null removes the key, so the next requestEnterChannel falls back to the
				// controller's password or to none.
				SharedPreferences.Editor editor = CallActivity.this.getSharedPreferences( "MyIPTVPrefsFile", MODE_PRIVATE ).edit();
				editor.putString( "last_password", null );
				editor.apply();

				Toast.makeText( CallActivity.this, R.string.action_kicked, Toast.LENGTH_LONG ).show();

				controller.channelMode = AppContext.ChannelMode.EXIT_TRANSMISSION;
				CallActivity.this.finish();
			}

			// Codes 0 and 100 count as success and any other code shows an error and closes. The
			// first success sets up the call; afterwards code 100 also requests channel modes,
			// while any other success stops transmission.
			@Override
			public void onEnterChannel(String res, int code, int voiceUsersCount, int callExpire) {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onEnterChannel() " + "channel: " + res + ", code: " + code + ", voiceUsersCount: " + voiceUsersCount );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				// String.format fills the error text with the channel's display name.
				if (code != 0 && code != 100) {
					String message = String.format( CallActivity.this.getString( R.string.dialog_enter_channel_error ),
						controller.getChannelDisplayName() );
					Toast.makeText( CallActivity.this, message, Toast.LENGTH_LONG ).show();
					closeActivity();
				}
				else {
					if (!callSetup) {
						if (AppContext.debugEnabled) {
							Log.d("CallActivity", "CALLLOG: setupCall()" );
						}

						// Both branches start the call the same way, once for a group call this
						// user placed and once for any other call this user placed; when neither
						// holds, nothing is started here and the screen waits in the channel.
						if (isGroupCall &&
							isMyGroupCall) {
							controller.startCall( controller.getNickname(), true, true );
							statusText.setText( R.string.outgoing_call_ringing );
							playCallingTone();

						}
						else if (controller.isMyCall()) {
							if (AppContext.debugEnabled) {
								Log.d("CallActivity", "CALLLOG: setupCall isMyCall" );
							}

							controller.startCall( controller.getNickname(), true, true );
							statusText.setText( R.string.outgoing_call_ringing );
							playCallingTone();
						}

						// The user list is requested once per setup, and its answer arrives in
						// onUserList.
						ChatConnection connection = controller.heartEngine.connection;
						String currentChannel = controller.channelId;

						if (currentChannel != null) {
							connection.client.requestUserList( currentChannel );
						}

						requestMediaState();

						// Pending call data is dropped once the call is set up, so it is not used
						// again.
						controller.pendingCallData = null;

						// Recording the channel here arms the channel-switch checks in onNewIntent
						// and onResume.
						savedChannel = controller.channelId;

						if (!notificationShown) {
							showCallNotification();
						}

						turnOnProximitySensor();

						// Starts the 3000 ms ring timeout on callTimeoutHandler.
						callTimeoutHandler.postDelayed( ringTimeoutRunnable, 3000 );

						callSetup = true;
					}

					// This also runs on later entries after setup, so any success other than 100
					// stops transmission each time it arrives.
					if (code != 100) {
						stopTx();
					}

					if (code == 100) {
						controller.heartEngine.connection.client.requestChannelModes();
					}
				}

				// Runs for every result whose res is non-null, including error codes after
				// closeActivity was called.
				if (res != null) {
					controller.onChannelEntered( res );
				}
			}

			@Override
			public void onAppForeground() {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onAppInForeground()" );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				turnOnProximitySensor();

				if (!controller.cameraOff) {
					resumeVideo();
				}
			}

			// Leaves the channel while keeping its data, so onDestroy rebroadcasts channel entry
			// instead of hanging up; unlike most handlers it runs even while finishing.
			@Override
			public void onNeedClose() {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onNeedClose()" );
				}

				Log.d( "CALLLOGCLOSE", "CallActivity.onNeedClose()" );
				controller.unregisterActivity( CallActivity.this );

				retainChannelData = true;
				controller.leaveChannel( true, false );
				skipCleanup = true;

				closeActivity();
			}

			@Override
			public void onChannelMode(boolean added, boolean removed, String lastComChar, String lastComParam) {

				if (AppContext.debugEnabled &&
					AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onChannelMode() added: " + added + ", removed: " + removed + ", lastModeCode: " + lastComChar + ", lastModeParam: " + lastComParam );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: updateModes: " + (added ? "+" : "") + (removed ? "-" : "") + " lastMode: " + lastComChar + " | " + lastComParam );
				}

				// The channel counts as private only when both the secret and key modes are set;
				// then the key is stored as last_password and on the controller for later entries.
				// Otherwise only the controller's password is cleared, and last_password in
				// preferences is left as it was.
				ChannelState modes = controller.channelState;

				if (modes.secretEnabled && modes.keyEnabled) {
					if (AppContext.debugEnabled) {
						Log.d("CallActivity", "updateModes: private channel " );
					}

					controller.privateChannel = true;

					SharedPreferences.Editor editor = CallActivity.this.getSharedPreferences( "MyIPTVPrefsFile", MODE_PRIVATE ).edit();
					editor.putString( "last_password", controller.channelState.keyValue );
					editor.apply();

					controller.setChannelPassword( controller.channelState.keyValue );
				}
				else {
					if (AppContext.debugEnabled) {
						Log.d("CallActivity", "updateModes: public channel " );
					}

					controller.privateChannel = false;
					controller.clearChannelPassword();
				}

				// An audio-only mode forces audio-only and turns video off; nothing in this
				// handler switches back.
				if (controller.channelState.audioOnlyEnabled) {
					if (AppContext.debugEnabled) {
						Log.d("CallActivity", "CALLLOG: updateModes: audio conference " );
					}

					controller.audioOnly = true;
					controller.isVideoCall = false;
				}

				// A +v granted to another user is only logged; nothing else acts on it here.
				if (added && lastComChar != null && lastComParam != null) {
					if (lastComChar.equalsIgnoreCase( "v" ) &&
						!lastComParam.equalsIgnoreCase( controller.getNickname() )) {
						if (AppContext.debugEnabled) {
							Log.d("CallActivity", "CALLLOG: updateModes +v" );
						}

					}
				}

				// contains is an exact, case-sensitive match on the nick, unlike the
				// case-insensitive comparisons in onUserJoin and removeUserByNick; membership
				// starts transmission when it is not already running.
				if (controller.channelState.voiceUsers.contains( controller.getNickname() )) {
					if (!controller.isTxRunning()) {
						if (AppContext.debugEnabled) {
							Log.d("CallActivity", "CALLLOG: updateModes receive +v mode and not started tx" );
						}

						startTx();
						requestMediaState();
					}
					else {
						if (AppContext.debugEnabled) {
							Log.d("CallActivity", "CALLLOG: updateModes receive +v mode and tx already started" );
						}

					}
				}
			}

			// Each media state replaces mediaUsers, may mark the call connected, and is passed to
			// the conference list, the player controllers and the header.
			@Override
			public void onMediaStateChange(final List<ChannelItem> channelItems) {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onMediaStateChange" );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				mediaUsers.clear();
				mediaUsers.addAll( channelItems );
				// Running maximum: media lists of 2, 4 and then 3 entries leave memberCount at 4.
				memberCount = Math.max( memberCount, channelItems.size() );

				for( ChannelItem item : channelItems ) {
					if (AppContext.debugEnabled) {
						Log.d("CallActivity", "CALLLOG: onMediaStateChange: " + item.channelKey + ", " + item.unread + ", tx: " + item.starred + ", mv: " + item.mediaVoice );
					}

				}

				// Seeing this user transmitting ends the retry loop that initTx started.
				if (controller.isUserTransmitting( controller.getNickname() )) {
					if (AppContext.debugEnabled) {
						Log.d("CallActivity", "CALLLOG: onMediaStateChange remove callbacks startTxHandler" );
					}

					startTxHandler.removeCallbacks( startTxRunnable );
				}

				// The first state with at least two entries connects the call: the timer starts,
				// the ringtone stops, and in a video call the avatar, margin and label are hidden
				// and the controls shown for 5000 ms.
				if (channelItems.size() >= 2 &&
					!callConnected) {
					callConnected = true;
					callTimer.setVisibility( View.VISIBLE );
					statusText.setVisibility( View.GONE );

					// Setting the base to the current elapsed time makes the chronometer start at
					// 00:00.
					callTimer.setBase( SystemClock.elapsedRealtime() );
					callTimer.start();

					stopRingtone();

					if (!controller.audioOnly) {
						avatarView.setVisibility( View.GONE );
						audioCallMargin.setVisibility( View.GONE );
						labelText.setVisibility( View.GONE );
						showControls( 5000 );
					}
				}

				if (conferenceListener != null) {
					((ChannelConferenceFragment) conferenceListener).updateMemberList( mediaUsers, otherUsers, users );
				}

				// The player controllers in items hear the new state on the UI thread.
				CallActivity.this.runOnUiThread( new Runnable() {

					@Override
					public void run() {

						List<Object> list = CallActivity.this.items;

						if (list != null &&
							!list.isEmpty()) {

							for( Object i : CallActivity.this.items ) {
								if (i != null) {
									((PlayerController) i).onMediaStateChange( channelItems );
								}
							}
						}
					}
				} );

				updateCallHeader();
				refreshControls();
			}

			// Each frame goes to every non-null player on the calling thread, with no finishing
			// check.
			@Override
			public void onVideoFrame(VideoFrame videoFrame) {

				List<Object> list = CallActivity.this.items;

				if (list != null &&
					!list.isEmpty()) {

					for( Object i : CallActivity.this.items ) {
						if (i != null) {
							((PlayerController) i).onFrameUpdate( videoFrame );
						}
					}
				}
			}

			@Override
			public void onStartingSignedIn() {

				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: onStartingSignedIn()" );
				}

				if (isFinishingOrDestroyed()) {
					return;
				}

				statusText.setText( R.string.authenticating );
			}
		};
	}

	/**
	 * Removes the busy timeout and any pending close, then stops, resets and releases the player,
	 * each in its own try so one failure does not skip the later steps.
	 */
	public final void stopRingtone() {

		if (ringTimeoutHandler != null) {
			ringTimeoutHandler.removeCallbacks( busyRunnable );
		}

		if (closeHandler != null) {
			closeHandler.removeCallbacks( closeRunnable );
		}

		if (ringtonePlayer != null) {
			try {
				ringtonePlayer.stop();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			try {
				ringtonePlayer.reset();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
			try {
				ringtonePlayer.release();
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Slides both bars back to rest over 250 ms; the hide timer starts only when the bottom bar's
	 * animation ends, so showControls(5000) hides them about 5250 ms after the call.
	 */
	public final void showControls(final long delay) {

		buttonsView.setVisibility( View.VISIBLE );
		topView.setVisibility( View.VISIBLE );
		buttonsView.clearAnimation();
		topView.clearAnimation();

		int animDelay = 250;

		buttonsView.animate().translationY( 0 )
			.setDuration( animDelay )
			.setListener( new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							super.onAnimationEnd( animation );
							controlsVisible = true;

							controlsHandler.removeCallbacks( hideControlsRunnable );
							controlsHandler.postDelayed( hideControlsRunnable, delay );
						}
					} );

		topView.animate().translationY( 0 )
			.setDuration( animDelay )
			.setListener( new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							super.onAnimationEnd( animation );
						}
					} );

		// Each non-null player shifts its avatar over the same 250 ms as the bars.
		if (null != items &&
			!items.isEmpty()) {
			for( Object i : items ) {
				if (i != null) {
					((PlayerController) i).animateAvatarShift( animDelay );
				}
			}
		}
	}

	/**
	 * Posts the ongoing notification under id 3, the id onDestroy cancels or replaces; tapping it
	 * opens the app's launch activity and its action sends close to this activity. Any exception
	 * is swallowed, and nothing is posted while notificationManager is still null.
	 */
	public final void showCallNotification() {

		try {
			notificationShown = true;

			Intent notificationIntent = getPackageManager().getLaunchIntentForPackage( "tv.ip.school.box" );

			PendingIntent resultPendingIntent =
				PendingIntent.getActivity( this,
					10,
					notificationIntent,
					0 );

			// CLEAR_TOP with SINGLE_TOP delivers the close action to the existing instance through
			// onNewIntent instead of creating a new one.
			Intent closeIntent = new Intent( this, CallActivity.class ).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP ).setAction( "close" );

			// Both PendingIntents use request code 10, but they differ in component and action, so
			// Android keeps them apart.
			PendingIntent exitIntent = PendingIntent.getActivity( this, 10, closeIntent, 0 );

			String nickValue = String.format( "%s", nickText.getText().toString() );

			notificationBuilder = new NotificationCompat.Builder( this, "inside_channel_notification_channel" );

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle( String.format( "%s", getString( R.string.in_channel ) ) );
			bigTextStyle.bigText( nickValue );
			bigTextStyle.setSummaryText( nickValue );

			notificationBuilder.setSmallIcon( R.drawable.ic_logo_white_36dp );
			notificationBuilder.setColor( AppContext.resolveColor( this, R.color.mainColor ) );
			notificationBuilder.setCategory( "service" );
			notificationBuilder.setVisibility( NotificationCompat.VISIBILITY_PUBLIC );
			notificationBuilder.setPriority( NotificationCompat.PRIORITY_LOW );
			// The notification timestamp uses the server clock from AppContext, not the device
			// clock.
			notificationBuilder.setWhen( AppContext.instance.getServerTime() );
			notificationBuilder.setContentIntent( resultPendingIntent );
			notificationBuilder.setSubText( nickValue );
			notificationBuilder.setContentText( nickValue );

			notificationBuilder.setStyle( bigTextStyle );
			notificationBuilder.setOngoing( true );

			notificationBuilder.addAction( android.R.drawable.ic_menu_close_clear_cancel, getString( R.string.menu_exit_call ), exitIntent );
			int text = controller.audioOnly ? R.string.audio_call_label : R.string.video_call_label;

			notificationBuilder.setContentTitle( String.format( "%s", getText( text ) ) );

			if (notificationManager != null) {
				notificationManager.notify( 3, notificationBuilder.build() );
			}

		}
		catch( Exception e ) {
		}
	}

	/**
	 * A private message arrived while the call screen is shown (the conversations are hidden
	 * behind it): a notification opens the conversation. Channel chat messages are not notified.
	 */
	public void showMessageNotification(boolean channelMode, boolean fromChannel, boolean privateMessage, String channel, boolean sound) {

		// Gives up unless privateMessage is true, fromChannel is false and a sender id is present.
		if (!privateMessage || fromChannel || channel == null) {
			return;
		}

		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
			}

			if (Build.VERSION.SDK_INT >= 26) {
				notificationManager.createNotificationChannel( new NotificationChannel( "messages_notification_channel",
					getString( R.string.messages_notification_channel ), NotificationManager.IMPORTANCE_HIGH ) );
			}

			Intent intent = new Intent( this, MyPrivateMessageActivity.class );
			intent.putExtra( "EXTRA_TARGET_USER", channel );

			// channel.hashCode() is both request code and notification id, so a second message
			// from the same sender replaces that sender's notification and, with
			// FLAG_UPDATE_CURRENT, refreshes its extras.
			PendingIntent pendingIntent = PendingIntent.getActivity( this, channel.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

			String name = ChatDatabase.instance.getUserName( channel );

			NotificationCompat.Builder builder = new NotificationCompat.Builder( this, "messages_notification_channel" );
			builder.setSmallIcon( R.drawable.ic_logo_white_36dp );
			builder.setColor( AppContext.resolveColor( this, R.color.mainColor ) );
			// Falls back to the raw id when the database has no name, or an empty one, for the
			// sender.
			builder.setContentTitle( name != null && !name.isEmpty() ? name : channel );
			builder.setContentText( getString( R.string.messages_notification_channel ) );
			builder.setAutoCancel( true );
			builder.setCategory( NotificationCompat.CATEGORY_MESSAGE );
			builder.setContentIntent( pendingIntent );

			if (sound) {
				builder.setDefaults( NotificationCompat.DEFAULT_SOUND );
			}

			notificationManager.notify( channel.hashCode(), builder.build() );
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a looping calling tone on the music stream unless one is already playing, and arms
	 * busyRunnable to end the call after one minute of ringing.
	 */
	public final void playCallingTone() {

		if (ringtonePlayer != null) {
			if (ringtonePlayer.isPlaying()) {
				return;
			}
		}

		ringtonePlayer = MediaPlayer.create( this, R.raw.calling_tone );
		ringtonePlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
		ringtonePlayer.setLooping( true );
		ringtonePlayer.start();

		ringTimeoutHandler.postDelayed( busyRunnable, DateUtils.MINUTE_IN_MILLIS );
	}

	/**
	 * Before the call connects and before the ring timeout it only reposts the notification. Once
	 * connected it names one media user, the other party of two, or all other users of more, then
	 * a group call swaps in the group avatar.
	 */
	public void updateCallHeader() {

		if (callConnected) {

			int count = mediaUsers.size();
			String nickName;
			String userId;

			if (count == 1) {
				userId = mediaUsers.get( 0 ).channelKey;
				nickName = ChatDatabase.instance.getUserName( userId );

				if (nickName != null &&
					!nickName.isEmpty()) {
					nickText.setText( nickName );
				}
				else {
					nickText.setText( userId );
				}

				avatarView.setImageStringUri( controller.settings.getUserAvatarUrl( userId ) );

				if (videoFragment != null) {
					// A single media user selects media id 0 with the true flag, as the multi-user
					// branch does.
					videoFragment.selectMedia( 0L, true );
				}
			}
			else if (count == 2) {
				for( ChannelItem mediaUser : mediaUsers ) {
					userId = mediaUser.channelKey;

					if (!userId.equalsIgnoreCase( controller.getNickname() )) {
						nickName = ChatDatabase.instance.getUserName( userId );

						if (nickName != null &&
							!nickName.isEmpty()) {
							nickText.setText( nickName );
						}
						else {
							nickText.setText( userId );
						}

						avatarView.setImageStringUri( controller.settings.getUserAvatarUrl( userId ) );

						if (videoFragment != null) {
							// The other party's media is selected by the value of its unread
							// field, cast to long.
							videoFragment.selectMedia( (long) mediaUser.unread, false );
						}

						break;
					}
				}
			}
			else if (count > 2) {
				List<String> userIdList = new ArrayList<>();
				String userNickList = "";

				for( ChannelItem i : mediaUsers ) {
					userId = i.channelKey;

					if (userId.equalsIgnoreCase( controller.getNickname() )) {
						continue;
					}

					userIdList.add( userId );
				}

				for( String i : userIdList ) {
					nickName = ChatDatabase.instance.getUserName( i );

					if (nickName != null &&
						!nickName.isEmpty()) {
						userNickList += nickName + ", ";
					}
					else {
						userNickList += i + ", ";
					}
				}

				// Names are joined with a trailing separator that substring trims: Ann and Bob
				// build Ann, Bob, and become Ann, Bob.
				userNickList = userNickList.substring( 0, userNickList.length() - 2 );
				nickText.setText( userNickList );

				avatarView.setImageStringUri( controller.settings.getUserAvatarUrl( userIdList.get( 0 ) ) );

				if (videoFragment != null) {
					videoFragment.selectMedia( 0L, true );
				}
			}

			// For group calls the group avatar replaces whatever user avatar the branch above set,
			// while the names stay.
			if (isGroupCall) {
				avatarView.setPlaceholderId( R.drawable.ic_avatar_group_120dp );
				String channel = controller.getGroupId();

				if (null != channel) {
					avatarView.setImageStringUri( controller.settings.getGroupAvatarUrl( channel ) );
				}
			}
		}
		else if (ringTimeoutPassed) {

			// After the ring timeout: a group call shows the group's name and avatar, a call this
			// user placed shows its callees, and otherwise the caller the controller reports.
			if (isGroupCall) {
				avatarView.setPlaceholderId( R.drawable.ic_avatar_group_120dp );
				String channel = controller.getGroupId();

				if (null != channel) {
					GroupInfo group = ChatDatabase.instance.getGroup( channel );

					if (null != group) {
						nickText.setText( group.groupName );
					}

					avatarView.setImageStringUri( controller.settings.getGroupAvatarUrl( channel ) );
				}
			}
			else if (controller.isMyCall()) {
				if (AppContext.debugEnabled) {
					Log.d("CallActivity", "CALLLOG: setupActivity isMyCall" );
				}

				if (controller.getCalleeCount() == 1) {
					// outgoing call

					String userId = controller.getFirstCallee();
					String nickName = ChatDatabase.instance.getUserName( userId );

					if (nickName != null &&
						!nickName.isEmpty()) {
						nickText.setText( nickName );
					}
					else {
						nickText.setText( userId );
					}

					avatarView.setImageStringUri( controller.settings.getUserAvatarUrl( userId ) );

				}
				else if (controller.getCalleeCount() > 1) {
					// group outgoing call

					String userNickList = "";
					String nickName;

					for( String userId : controller.callees ) {
						nickName = ChatDatabase.instance.getUserName( userId );

						if (nickName != null &&
							!nickName.isEmpty()) {
							userNickList += nickName + ", ";
						}
						else {
							userNickList += userId + ", ";
						}
					}

					// Same separator trimming as in the connected branch; the avatar is the first
					// callee's.
					userNickList = userNickList.substring( 0, userNickList.length() - 2 );
					nickText.setText( userNickList );
					avatarView.setImageStringUri( controller.settings.getUserAvatarUrl( controller.getFirstCallee() ) );
				}
			}
			else {
				String userId = controller.getCaller();

				if (userId != null) {
					String nickName = ChatDatabase.instance.getUserName( userId );

					if (nickName != null &&
						!nickName.isEmpty()) {
						nickText.setText( nickName );
					}
					else {
						nickText.setText( userId );
					}

					avatarView.setImageStringUri( controller.settings.getUserAvatarUrl( userId ) );
				}
			}
		}

		// Reposted on every refresh, so the notification text follows nickText.
		showCallNotification();
	}

	/**
	 * Reached from the one-minute ring timeout, a busy answer and a connection failure; the player
	 * is released and nulled before the screen closes.
	 */
	public void endBusyCall() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: busyCall()" );
		}

		if (ringtonePlayer != null) {
			try {
				ringtonePlayer.stop();
				ringtonePlayer.reset();
				ringtonePlayer.release();
				ringtonePlayer = null;
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}

		closeActivity();
	}

	/**
	 * Does nothing once finishing; otherwise sets exit mode, removes the ring timeout and
	 * finishes, leaving the channel teardown to onDestroy.
	 */
	public final void closeActivity() {

		if (AppContext.debugEnabled) {
			Log.d("CALLLOGCLOSE", "CallActivity.closeActivity()" );
		}

		if (!isFinishingOrDestroyed()) {
			if (AppContext.debugEnabled) {
				Log.d("CallActivity", "CALLLOG: closeActivity()" );
			}

			controller.channelMode = AppContext.ChannelMode.EXIT_TRANSMISSION;

			callTimeoutHandler.removeCallbacks( ringTimeoutRunnable );

			finish();
		}
	}

	public final void requestMediaState() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: requestMediaState()" );
		}

		controller.requestMediaState();
	}

	/**
	 * Does nothing without a channel id. Password order: a saved last_password wins and is copied
	 * to the controller, otherwise the controller's password, otherwise entry without one.
	 */
	public final void requestEnterChannel() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: requestEnterChannel()" );
		}

		String channel = controller.channelId;

		if (channel != null) {
			SharedPreferences prefs = getSharedPreferences( "MyIPTVPrefsFile", MODE_PRIVATE );
			String passwd = prefs.getString( "last_password", null );

			// A stored text value of null, in any case, counts the same as no saved password.
			if (passwd == null ||
				passwd.equalsIgnoreCase( "null" )) {
				if (controller.getChannelPassword() != null) {
					controller.enterChannelWithPassword( channel, controller.getChannelPassword() );
				}
				else {
					controller.enterChannel( channel );
				}
			}
			else {
				controller.enterChannelWithPassword( channel, passwd );

				controller.setChannelPassword( passwd );
			}
		}
	}

	/**
	 * Starts local capture on each non-null player before transmission begins; only the video
	 * permission grant comes here.
	 */
	public void initVideoTx() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: initVideoTx()" );
		}

		if (null != items &&
			!items.isEmpty()) {
			for( Object i : items ) {
				if (i != null) {
					((PlayerController) i).startTx();
				}
			}
		}

		initTx();
	}

	/**
	 * Each call asks the controller to transmit and leaves at most one retry queued, because a
	 * pending retry is removed before a new one is posted.
	 */
	public final void initTx() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: initTx()" );
		}

		controller.initTransmission();

		startTxHandler.removeCallbacks( startTxRunnable );

		// retry until the server reports this user as transmitting
		if (!controller.isUserTransmitting( controller.getNickname() )) {
			startTxHandler.postDelayed( startTxRunnable, 5000 );
		}
	}

	/**
	 * Stops local capture in a video call, ends the retry loop and transmission, and unmutes so
	 * the microphone flag starts cleared next time.
	 */
	public void stopTx() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: stopTx()" );
		}

		if (!controller.audioOnly) {
			if (null != items &&
				!items.isEmpty()) {
				for( Object i : items ) {
					if (i != null) {
						((PlayerController) i).stopTx();
					}
				}
			}
		}

		startTxHandler.removeCallbacks( startTxRunnable );

		controller.stopTransmission();
		controller.unmuteMic();
	}

	/**
	 * Starts nothing itself: it requests camera and microphone for video or microphone only for
	 * audio, and the matching permission listener starts or stops transmission.
	 */
	public final void startTx() {

		if (AppContext.debugEnabled) {
			Log.d("CallActivity", "CALLLOG: startTx()" );
		}

		if (!controller.audioOnly) {
			requestPermissions( videoPermissionListener, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO );
			return;
		}

		requestPermissions( audioPermissionListener, Manifest.permission.RECORD_AUDIO );
	}

	/**
	 * Removes only the first entry whose channelKey matches the nick ignoring case; with Bob and
	 * bob both listed, leaving as BOB removes only the earlier one.
	 */
	public void removeUserByNick(String nick, List<ChannelItem> items) {

		for( int i = 0; i < items.size(); i++ ) {
			if (items.get( i ).channelKey.toLowerCase().equals( nick.toLowerCase() )) {
				items.remove( i );

				break;
			}
		}
	}

	/**
	 * Request code 1 is the invite button's contact picker; its users extra is a JSON array of
	 * ids, all sent in one call invite that carries the channel password only when the channel is
	 * private.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult( requestCode, resultCode, data );

		switch( requestCode ) {
			case 1:
				if (resultCode == RESULT_OK) {
					String json = data.getStringExtra( "users" );

					if (null != json) {
						JSONArray jsonArray;
						try {
							jsonArray = new JSONArray( json );

							ArrayList<String> list = new ArrayList<>();

							for( int i = 0; i < jsonArray.length(); i++ ) {
								list.add( jsonArray.getString( i ) );
							}

							// A fresh random id is drawn for each invite batch.
							long inviteId = Math.abs( new Random().nextInt() );

							controller.servicesController.sendCallInvite( list,
								false,
								inviteId,
								controller.channelId,
								controller.privateChannel ? controller.getChannelPassword() : null,
								"",
								controller.audioOnly,
								AppContext.instance.getServerTime(),
								null );
						}
						catch( JSONException e ) {
							e.printStackTrace();
						}
					}
				}

				break;
		}
	}

	/**
	 * Taps alternate on controlsVisible, which changes only when an animation ends.
	 */
	@Override
	public void onVideoTap() {

		if (controlsVisible) {
			hideControls();
		}
		else {
			showControls( 5000 );
		}
	}

	/**
	 * Visibility turns VISIBLE at the start of showControls but GONE only after the slide-out, so
	 * mid-animation this can differ from controlsVisible.
	 */
	public boolean areControlsVisible() {

		return buttonsView.getVisibility() == View.VISIBLE;
	}

	public boolean isControlsOverlayVisible() {

		return areControlsVisible();
	}

	@Override
	public String getChannelName() {

		return controller.channelId;
	}

	public void onSwipe(boolean isSwipeRight) {

	}

	/**
	 * Slides the bottom bar down and the top bar up by their own heights over 250 ms, hides each
	 * when its animation ends, and removes the pending auto-hide.
	 */
	public final void hideControls() {

		buttonsView.clearAnimation();
		topView.clearAnimation();

		int animDelay = 250;

		buttonsView.animate().translationY( buttonsView.getHeight() )
			.setDuration( animDelay )
			.setListener( new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							super.onAnimationEnd( animation );

							buttonsView.setVisibility( View.GONE );
							controlsVisible = false;
						}
					} );

		topView.animate().translationY( -topView.getHeight() )
			.setDuration( animDelay )
			.setListener( new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animation) {

							super.onAnimationEnd( animation );

							topView.setVisibility( View.GONE );
						}
					} );

		if (null != items &&
			!items.isEmpty()) {
			for( Object i : items ) {
				if (i != null) {
					((PlayerController) i).animatePipShift( animDelay );
				}
			}
		}

		controlsHandler.removeCallbacks( hideControlsRunnable );
	}

	public void onChatShown() {

	}

	public void onChatCleared() {

	}

	@Override
	public void removeUserListListener(UserListListener listener) {

	}

	@Override
	public void addUserListListener(UserListListener listener) {

	}

	/**
	 * The call screen always reports the camera as its video source.
	 */
	@Override
	public VideoSource getVideoSource() {

		return VideoSource.CAMERA;
	}

	@Override
	public void hideKeyboard() {

	}

	public boolean isLandscapeLocked() {

		return false;
	}

	public void onCaptureResolutionChanged(CameraCapture.Resolution resolution, boolean z) {

	}

	public void onDoubleTap() {

	}

	public String getSubtitle() {

		return "";
	}

	public void setFullscreen(boolean j) {

	}

	@Override
	public void onMediaSelected(int viewId) {

	}

	@Override
	public void closeChat() {

	}

	public void onChatHidden() {

	}

	public int getBottomInset() {

		return 0;
	}

	public int getTopInset() {

		return 0;
	}

	@Override
	public String getScreenTitle() {

		return "";
	}

	@Override
	public JsonResponseCallback getResponseCallback() {

		return null;
	}

	public void onHeaderClicked() {

	}

	public void onChannelPart(String channel, String part) {

	}

	public void onUserConnectionChanged(String nick, boolean isDisconnected) {

	}

	@Override
	public void onChatMarker(ChatMarker defaultMarker) {

	}

	public boolean isChatVisible() {

		return false;
	}

	@Override
	public void showMenu() {

	}

	public void openGroup(String lastGroupId) {

	}

	public void onParticipantsChanged() {

	}

	public void onOverlayHidden() {

	}

	public void onRotationChanged() {

	}

	@Override
	public void showParticipants() {

	}

	public void onStreamStarted() {

	}

	public void onStreamStopped() {

	}

	public void onStreamPaused() {

	}

	public void onStreamResumed() {

	}

	public void onChannelStateChanged(ChannelState state) {

	}

	@Override
	public void setVideoSource(VideoSource source, boolean z) {

	}

	public void onPlayerReady() {

	}

	public void onPlayerReleased() {

	}

	public void onPlaybackError() {

	}

	public void onPlaybackEnded() {

	}

	/**
	 * After this, member-list updates stop reaching the conference fragment until a listener is
	 * set again.
	 */
	public void removeConferenceListListener() {

		conferenceListener = null;
	}

	@Override
	public void resume() {

	}

	@Override
	public void pause() {

	}

	@Override
	public void setChannelOptionsCallback(ChannelOptionsCallback callback) {

	}

	@Override
	public void setConferenceListListener(ConferenceListListener conferenceListListener) {

		this.conferenceListener = conferenceListListener;
	}

	/**
	 * Restarts local capture on each non-null player without touching transmission; initVideoTx
	 * does the same and then calls initTx.
	 */
	@Override
	public void resumeVideo() {

		if (null != items &&
			!items.isEmpty()) {
			for( Object i : items ) {
				if (i != null) {
					((PlayerController) i).startTx();
				}
			}
		}
	}

	@Override
	public void pauseVideo() {

		if (null != items &&
			!items.isEmpty()) {
			for( Object i : items ) {
				if (i != null) {
					((PlayerController) i).stopTx();
				}
			}
		}
	}

	/**
	 * Without a video fragment, as in an audio call, the stream counts as not ready, which makes
	 * the camera button take its resume branch.
	 */
	@Override
	public boolean isVideoStreamReady() {

		if (null == videoFragment) {
			return false;
		}
		else {
			return videoFragment.isStreamReady();
		}
	}

	// The rest of the screen contract. The conference list (ChannelConferenceFragment) and the
	// video (VideoFragment) of the call reach the ones that act on the call; a call screen has no
	// chat, channel setup or moderation panels, so those are left empty or fixed.

	/** 0 shows every stream, -1 the user's own camera, another number that media alone. */
	@Override
	public void showStream(int stream) {

		if (null == videoFragment) {
			return;
		}
		// Example: showStream(7) selects media 7 alone, showStream(-1) the own camera,
		// showStream(0) clears the selection to show all.
		if (stream == 0) {
			videoFragment.selectMedia( null, true );
		}
		else if (stream == -1) {
			videoFragment.selectMedia( videoFragment.cameraMediaId, false );
		}
		else {
			videoFragment.selectMedia( (long) stream, false );
		}
	}

	/**
	 * Returns 0, the same value showStream uses for all streams, when nothing is selected or no
	 * fragment exists.
	 */
	@Override
	public int getShownStream() {

		if (null == videoFragment || !videoFragment.isMediaSelected || null == videoFragment.selectedMediaId) {
			return 0;
		}
		// The long media id narrows to int here, so 7L reports 7.
		return videoFragment.selectedMediaId.intValue();
	}

	@Override
	public int getStreamCount() {

		if (null == videoFragment || null == videoFragment.mediaViews) {
			return 0;
		}
		return videoFragment.mediaViews.size();
	}

	@Override
	public boolean isShowingSelf() {

		return null != videoFragment && videoFragment.isMediaSelected
			&& videoFragment.cameraMediaId.equals( videoFragment.selectedMediaId );
	}

	/**
	 * Only the channel id and the nick reach the engine; nothing is sent without an engine or a
	 * channel.
	 */
	@Override
	public void kickUser(String nick, String reason) {

		if (null != controller.heartEngine && null != controller.channelId) {
			controller.heartEngine.engine.requestKick( controller.channelId, nick );
		}
	}

	/**
	 * The profile is stacked over the whole screen under R.id.root with a back-stack entry, so
	 * onBackPressed pops it first; commitAllowingStateLoss lets the commit go through after state
	 * has been saved.
	 */
	@Override
	public void openProfile(String nick) {

		if (isFinishing()) {
			return;
		}
		getSupportFragmentManager().beginTransaction()
			.add( R.id.root, ProfileFragment.newInstanceWithChat( nick, true ) )
			.addToBackStack( "profile_fragment" )
			.commitAllowingStateLoss();
	}

	/** The call's header and controls show anew. */
	@Override
	public void refresh() {

		updateCallHeader();
		refreshControls();
	}

	@Override
	public void refreshAudio() {

		refreshControls();
	}

	@Override
	public void updateTitle() {

		updateCallHeader();
	}

	@Override
	public void applyPipLayout() {

		if (null != videoFragment) {
			videoFragment.scheduleLayout();
		}
	}

	@Override
	public boolean isShareWithAudio() {

		return false;
	}

	@Override
	public String getChannelId() {

		return controller.channelId;
	}

	@Override
	public String getUserNick() {

		return controller.getNickname();
	}

	@Override
	public boolean isConnected() {

		return controller.connected;
	}

	@Override
	public boolean isMuted() {

		return controller.micMuted;
	}

	/**
	 * Unlike the mute buttons, this toggles whether or not transmission is running, and the
	 * buttons' icons are not updated.
	 */
	@Override
	public void toggleMute() {

		if (controller.micMuted) {
			controller.unmuteMic();
		}
		else {
			controller.muteMic();
		}
		refreshControls();
	}

	@Override
	public boolean isRecording() {

		return controller.recording;
	}

	/**
	 * Counts everyone in the channel, not only the users in the media state.
	 */
	@Override
	public int getUserCount() {

		return users.size();
	}

	@Override
	public boolean isFullscreen() {

		return false;
	}

	@Override
	public void onBackRequested() {

		onBackPressed();
	}

	@Override
	public void endCall() {

	}

	@Override
	public void startCall() {

	}

	@Override
	public void showProgress() {

	}

	@Override
	public void hideProgress() {

	}

	@Override
	public void toggleCamera() {

	}

	@Override
	public void switchCamera() {

	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void connect() {

	}

	@Override
	public void disconnect() {

	}

	@Override
	public void reconnect() {

	}

	@Override
	public void sendTyping() {

	}

	@Override
	public void scrollToBottom() {

	}

	@Override
	public void hideMenu() {

	}

	@Override
	public void clearInput() {

	}

	@Override
	public void setCaptureSizeProvider(ProfileManager.CaptureSizeProvider provider, boolean isPublic) {

	}

	@Override
	public void openSettings() {

	}

	@Override
	public int getCameraId() {

		return 0;
	}

	@Override
	public void setChannelListener(ChannelListener channelListener) {

	}

	@Override
	public void closeSession(String sessionId, String reason) {

	}

	@Override
	public void setChatEnabled(boolean enabled) {

	}

	@Override
	public void setPin(String pin, boolean editable) {

	}

	@Override
	public void updateMos(int mos) {

	}

	@Override
	public void setAudioEnabled(boolean enable) {

	}

	@Override
	public void setMode(String mode) {

	}

	@Override
	public void refreshMessages() {

	}

	@Override
	public void onRecordStart() {

	}

	@Override
	public void onRecordEnd() {

	}

	@Override
	public String getChannelPath() {

		return "";
	}

	@Override
	public void reloadBanList() {

	}

	@Override
	public void setChatActivity() {

	}

	@Override
	public void toggleSelfCollaboration() {

	}

	@Override
	public void openChannelEvent() {

	}

	@Override
	public void openAudioSettings() {

	}

	@Override
	public void sendNotification() {

	}

	@Override
	public void editWelcomeMessage() {

	}

	@Override
	public void editYoutubePlaylist() {

	}

	@Override
	public void editWindowFocus() {

	}

	@Override
	public void editBanner() {

	}

	@Override
	public void showBanList() {

	}

	@Override
	public void showMutedList() {

	}

	@Override
	public void editTopic() {

	}

	@Override
	public void saveStatsVisibility(boolean visible) {

	}

	@Override
	public void exitChannel(boolean flag) {

	}

	@Override
	public void updateChannelEventViews() {

	}
}
