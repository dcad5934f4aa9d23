/*
 * Rings an alarm for a channel event. The screen wakes and shows over the lock screen, the
 * channel, title and description come from the launching intent, and a looping tone with vibration
 * starts once transient audio focus has been requested. Close, cancel and Back all go through
 * dismissAlarm, which stops sound, vibration and focus once, clears the window flags and returns
 * to MyInitActivity. Show event instead gives up focus, opens the channel and finishes, leaving
 * onDestroy to stop the tone and vibration. The stored event for the channel is reset as soon as
 * the screen is created.
 */
package tv.ip.my.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.channel.model.ChannelEntry;
import app.database.ChatDatabase;
import app.ui.listeners.BaseActivity2;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class ChannelEventAlarmActivity extends BaseActivity2 {
    public static final int defaultId = 0;
    public String channel;
    public Button cancelButton;
    public Button showEventButton;
    public ImageButton closeButton;
    /**
     * Guards dismissAlarm so the close button, the cancel button and Back together run the
     * teardown at most once.
     */
    public boolean dismissed = false;
    public String description;
    public TextView descriptionView;
    public AppImageView bannerView;
    public MediaPlayer mediaPlayer;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public AudioManager audioManager;
    public String title;
    public TextView titleView;
    public Vibrator vibrator;

    @Override
    public void onBackPressed() {
        dismissAlarm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkAppState = false;
        isSecondaryActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_event_alarm);
        // These flags make the alarm visible and audible on a locked or sleeping device;
        // dismissAlarm clears the same four.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        Intent intent = getIntent();
        this.channel = intent.getStringExtra("channel");
        intent.getLongExtra("timestamp", 0L);
        this.title = intent.getStringExtra("title");
        this.description = intent.getStringExtra("description");
        this.closeButton = (ImageButton) findViewById(R.id.btn_close);
        this.showEventButton = (Button) findViewById(R.id.btn_show_event);
        this.cancelButton = (Button) findViewById(R.id.btn_cancel);
        this.titleView = (TextView) findViewById(R.id.txt_title);
        this.descriptionView = (TextView) findViewById(R.id.txt_description);
        TextView textView = (TextView) findViewById(R.id.txt_event_time);
        TextView textView2 = (TextView) findViewById(R.id.txt_event_timer);
        this.bannerView = (AppImageView) findViewById(R.id.banner);
        this.titleView.setText(this.title);
        this.descriptionView.setText(this.description);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelEventAlarmActivity.this.dismissAlarm();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChannelEventAlarmActivity.this.dismissAlarm();
            }
        });
        this.showEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The tone and vibration are not stopped here. finish leads to onDestroy,
                    // which releases the player and cancels the vibrator.
                    ChannelEventAlarmActivity.this.audioManager.abandonAudioFocus(ChannelEventAlarmActivity.this.audioFocusListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ChannelEventAlarmActivity channelEventAlarmActivity = ChannelEventAlarmActivity.this;
                channelEventAlarmActivity.openChannel(channelEventAlarmActivity.channel);
                ChannelEventAlarmActivity.this.finish();
            }
        });
        // "vibrator" and "audio" are the string values of the platform service names for these
        // managers.
        this.vibrator = (Vibrator) getSystemService("vibrator");
        this.audioManager = (AudioManager) getSystemService("audio");
        // The listener ignores focus changes, so the tone keeps looping even if another app takes
        // focus.
        this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        // Banner is shown only when the channel is cached and has a
        // non-empty banner address.
        ChannelEntry entry = this.controller.channelListController.state.find(this.channel);
        if (entry != null && !entry.featuredId.isEmpty()) {
            this.bannerView.setImageStringUri(this.controller.settings.getFeaturedChannelUrl(this.channel));
            this.bannerView.setVisibility(View.VISIBLE);
        }
        // Writes a zero time and an empty title and description for this channel, so the stored
        // event is cleared once the alarm is on screen.
        ChatDatabase.instance.setChannelEvent(this.channel, 0L, "", "");
        try {
            // Failure does not stop the alarm.
            this.audioManager.requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startAlarm();
        ((NotificationManager) getSystemService("notification")).cancel(4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This repeats the sound and vibration cleanup because the show-event path and a destroy
        // by the system reach here without going through dismissAlarm.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                // release failures are ignored
            }
        }
        try {
            if (this.vibrator.hasVibrator()) {
                this.vibrator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every dismissal path ends here. The player, vibrator and audio focus are each stopped in
     * their own try, so one failure does not skip the rest.
     */
    public final void dismissAlarm() {
        if (!this.dismissed) {
            this.dismissed = true;
            MediaPlayer mediaPlayer = this.mediaPlayer;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    // release failures are ignored
                }
            }
            try {
                if (this.vibrator.hasVibrator()) {
                    this.vibrator.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.audioManager.abandonAudioFocus(this.audioFocusListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            this.controller.unregisterActivity(this);
            finish();
            // A launcher-style MAIN intent for MyInitActivity brings the app's start screen
            // forward once the alarm closes.
            Intent intent = new Intent(this, MyInitActivity.class);
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setAction("android.intent.action.MAIN");
            // This reuses an existing start screen instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public final void startAlarm() {
        // MediaPlayer.create returns null when the tone cannot be prepared. The setLooping call
        // then throws inside the try, the failure is logged, and vibration is skipped too.
        MediaPlayer player = MediaPlayer.create(this, R.raw.alarm_tone);
        this.mediaPlayer = player;
        try {
            player.setLooping(true);
            this.mediaPlayer.start();
            if (this.vibrator.hasVibrator()) {
                // Durations are in milliseconds and alternate off and on, starting with off: no
                // delay, then three 750 buzzes separated by 1250 pauses, then a 4500 pause. Repeat
                // index 0 replays the whole 9250 ms pattern until cancel.
                long[] pattern = {0, 750, 1250, 750, 1250, 750, 4500};
                this.vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
