/*
 * Shows a scheduled channel event passed in as a JSON command, counts down to it, and lets the
 * user set or remove a device alarm for it. onCreate parses the command, rejects events for other
 * channels and marks the channel state muted. onCreateView fills the views, starts a
 * once-per-second CountDownTimer and builds the alarm PendingIntent. The ChatDatabase row for the
 * channel decides which alarm button shows: a stored event_ts equal to this event means an alarm
 * is set. setAlarm and cancelAlarm keep AlarmManager, that row and the buttons in step, and close
 * pops the fragment, retrying from onResume if popping threw.
 */
package chat.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

import app.channel.model.ChannelState;
import app.chat.AppContext;
import app.database.ChatDatabase;
import app.ui.listeners.ChatScreenContract;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.controller.ChannelEventAlarmReceiver;
import tv.ip.school.box.R;

/**
 * A fragment that lets the user interact with a channel event.
 */
public class ChannelEventFragment extends androidx.fragment.app.Fragment {
    
    public static final int UNSET_ID = 0;
    
    public ImageButton closeButton;
    public Button setAlarmButton;
    public Button removeAlarmButton;
    public TextView titleView;
    public TextView descriptionView;
    public TextView timeView;
    public TextView timerView;
    
    /**
     * Filled in onCreate from the command; eventTime is in epoch milliseconds and stays 0 when the
     * command is rejected or has no time.
     */
    public String channelId;
    public String eventTitle;
    public String eventDescription;
    public long eventTime;
    
    public AlarmManager alarmManager;
    public PendingIntent alarmIntent;
    /**
     * At most one timer per fragment: a new view cancels the previous one before replacing it, and
     * onDestroy cancels the last.
     */
    public CountDownTimer countDownTimer = null;
    
    /**
     * Set by close when popping the back stack throws; onResume then calls close again.
     */
    public boolean closeFailed = false;
    
    /**
     * Reads the json_str_cmd argument and closes the fragment when it is absent, empty or not
     * valid JSON, or when it names no channel or a channel other than AppContext's current one,
     * compared ignoring case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(this.getArguments() == null || !this.getArguments().containsKey("json_str_cmd")) {
            this.close();
            return;
        }
        
        String jsonString = this.getArguments().getString("json_str_cmd");
        if(jsonString == null || jsonString.isEmpty()) {
            this.close();
            return;
        }
        
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            
            this.channelId = jsonObject.optString("channel", "");
            if(this.channelId.isEmpty() || !this.channelId.equalsIgnoreCase(AppContext.instance.channelId)) {
                this.close();
                return;
            }
            
            this.eventTitle = jsonObject.optString("title", "");
            this.eventDescription = jsonObject.optString("description", "");
            // A missing "time" becomes 0, which onCreateView treats as no event and closes.
            this.eventTime = jsonObject.optLong("time", 0);
            
            // Reached only once the command passed every check, so a rejected event never changes
            // the shared channel state; an accepted one mutes the channel and records the event
            // time as its last update.
            ChannelState channelState = AppContext.instance.channelState;
            channelState.muted = true;
            channelState.lastUpdated = this.eventTime;
            
        } catch(JSONException e) {
            this.close();
        }
    }
    
    /**
     * Splits the remaining time into days, hours, minutes and seconds by whole-second integer
     * division, dropping leftover milliseconds; it is only called after onCreateView has bound
     * timerView.
     */
    public final void updateCountdown(long millisUntilFinished) {
        long totalSeconds = millisUntilFinished / 1000;
        long seconds = totalSeconds;
        
        long timerDays = seconds / 24 / 3600;
        seconds -= timerDays * 24 * 3600;
        long timerHours = seconds / 3600;
        seconds -= timerHours * 3600;
        long timerMinutes = seconds / 60;
        seconds -= timerMinutes * 60;
        long timerSeconds = seconds;
        
        String countdownText;
        
        // Under one day the days field is dropped: 3661000 ms gives 3661 s and "01:01:01", while
        // 90061000 ms gives 90061 s, 1 day with 3661 s left, and "1d 01:01:01".
        if(totalSeconds < 24 * 3600) {
            countdownText = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    timerHours, timerMinutes, timerSeconds);
        } else {
            countdownText = String.format(Locale.ENGLISH, "%dd %02d:%02d:%02d",
                    timerDays, timerHours, timerMinutes, timerSeconds);
        }
        
        this.timerView.setText(countdownText);
    }
    
    /**
     * Binds the views, shows the event, then either closes at once for a zero or past time or
     * starts the countdown; with a channel and time it also wires the alarm buttons, builds the
     * PendingIntent and picks the visible button from the database row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_event, container, false);
        
        this.closeButton = rootView.findViewById(R.id.btn_close);
        this.setAlarmButton = rootView.findViewById(R.id.btn_create_alarm);
        this.removeAlarmButton = rootView.findViewById(R.id.btn_remove_alarm);
        this.titleView = rootView.findViewById(R.id.txt_title);
        this.descriptionView = rootView.findViewById(R.id.txt_description);
        this.timeView = rootView.findViewById(R.id.txt_event_time);
        this.timerView = rootView.findViewById(R.id.txt_event_timer);
        
        if(this.eventTitle != null && !this.eventTitle.isEmpty()) {
            this.titleView.setText(this.eventTitle);
            this.titleView.setVisibility(View.VISIBLE);
        }
        
        if(this.eventDescription != null && !this.eventDescription.isEmpty()) {
            this.descriptionView.setText(this.eventDescription);
            this.descriptionView.setVisibility(View.VISIBLE);
        }
        
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ChannelEventFragment.this.close();
            }
        });
    
        rootView.findViewById(R.id.frame_view).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ChannelEventFragment.this.close();
            }
        });
    
        // The date uses the locale's short style and the time a 12-hour pattern with AM/PM, or a
        // 24-hour one when the device uses 24-hour time, joined by a space.
        java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String dateString = dateFormat.format(this.eventTime);
        String timePattern = "hh:mm:ss a";
        if(android.text.format.DateFormat.is24HourFormat(this.getContext())) {
            timePattern = "HH:mm:ss";
        }
        String timeString = android.text.format.DateFormat.format(timePattern, this.eventTime).toString();
        String timestamp = dateString.concat(" ").concat(timeString);
        this.timeView.setText(timestamp);
        
        long currentTime = System.currentTimeMillis();
        // A zero or past event time closes the fragment without any countdown; the date text above
        // is still set.
        if(this.eventTime == 0 || this.eventTime <= currentTime) {
            this.close();
        } else {
            long millisUntilEvent = this.eventTime - currentTime;
            this.updateCountdown(millisUntilEvent);
    
            if(countDownTimer != null) {
                countDownTimer.cancel();
            }
            
            // Counts down the remaining milliseconds in one-second steps, refreshing the text on
            // each tick and closing the fragment when the event time arrives.
            countDownTimer = new CountDownTimer(millisUntilEvent, 1000) {
                @Override
                public void onFinish() {
                    ChannelEventFragment.this.close();
                }
        
                @Override
                public void onTick(long millisUntilFinished) {
                    ChannelEventFragment.this.updateCountdown(millisUntilFinished);
                }
            };
            
            countDownTimer.cancel();
            countDownTimer.start();
        }
        
        // Without a channel or an event time the fragment is closing, so no alarm is looked up
        // or changed.
        if(this.channelId == null || this.eventTime == 0) {
            return rootView;
        }
        
        this.setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelEventFragment.this.setAlarm();
            }
        });
        this.removeAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelEventFragment.this.cancelAlarm();
            }
        });
    
        Intent intent = new Intent(getContext(), ChannelEventAlarmReceiver.class);
        intent.putExtra("channel", channelId);
        intent.putExtra("timestamp", eventTime);
        intent.putExtra("title", eventTitle);
        intent.putExtra("description", eventDescription);
    
        // Deriving the request code from the channel gives each channel one PendingIntent, so a
        // later alarm for the same channel replaces the earlier one and cancelAlarm can remove an
        // alarm set from an earlier view of this fragment.
        int requestCode = channelId.hashCode();
        // FLAG_UPDATE_CURRENT puts this event's extras into an existing matching PendingIntent,
        // FLAG_ONE_SHOT lets it be sent once, and FLAG_IMMUTABLE keeps senders from altering the
        // intent.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        alarmIntent = PendingIntent.getBroadcast(getContext(), requestCode, intent, flags);
        
        // Look up the event time stored for this channel
        SQLiteOpenHelper database = ChatDatabase.instance;
        String channel = this.channelId;
        Long dbEventTimestamp;
        synchronized(database) {
            if(channel == null) {
                dbEventTimestamp = 0L;
            } else {
                String query = String.format("SELECT * FROM %s WHERE %s = ?", "my_channel", "channel");
                SQLiteDatabase readableDatabase = database.getReadableDatabase();
                Cursor cursor = null;
                dbEventTimestamp = null;
                try {
                    cursor = readableDatabase.rawQuery(query, new String[]{channel});
                    if(cursor != null) {
                        cursor.moveToFirst();
                    }
                    // Only the first row is read; no row, or an exception from the query or the
                    // column read, leaves dbEventTimestamp null.
                    if(cursor != null && cursor.getCount() > 0) {
                        dbEventTimestamp = cursor.getLong(cursor.getColumnIndex("event_ts"));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        
        // The Long is unboxed for the comparison. No stored row or a different stored time means
        // no alarm for this event, so cancelAlarm clears any pending alarm, blanks the row and
        // shows the set button; an equal time shows the remove button instead.
        if(dbEventTimestamp == null || dbEventTimestamp != this.eventTime) {
            this.cancelAlarm();
        } else {
            this.setAlarmButton.setVisibility(View.GONE);
            this.removeAlarmButton.setVisibility(View.VISIBLE);
        }
        
        return rootView;
    }
    
    /**
     * Cancelling stops onTick from writing to the view and onFinish from calling close after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if(this.closeFailed) {
            this.close();
        }
    }
    
    /**
     * Schedules the alarm for eventTime, swaps the buttons, stores the event and asks the host
     * screen to refresh; the host activity must implement ChatScreenContract or the cast throws.
     * Does nothing while the activity is missing or finishing.
     */
    private void setAlarm() {
        if(this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        
        this.alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device; from Android
            // 6.0 the allow-while-idle call lets the alarm fire during Doze, older versions use
            // setExact.
            this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, eventTime, alarmIntent);
        } else {
            this.alarmManager.setExact(AlarmManager.RTC_WAKEUP, eventTime, alarmIntent);
        }
    
        this.setAlarmButton.setVisibility(View.GONE);
        this.removeAlarmButton.setVisibility(View.VISIBLE);
        // This stored eventTime is what onCreateView later compares event_ts against to show the
        // remove button.
        ChatDatabase.instance.setChannelEvent(this.channelId, this.eventTime, this.eventTitle, this.eventDescription);
    
        ChatScreenContract chatScreen = (ChatScreenContract)this.getActivity();
        chatScreen.updateChannelEventViews();
    }
    
    /**
     * Cancels the pending alarm, writes 0 and empty title and description to the channel's row,
     * and shows the set button; any exception is swallowed, leaving the buttons as they were. Does
     * nothing while the activity is missing or finishing.
     */
    public final void cancelAlarm() {
        if(this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        
        this.alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
        
        try {
            alarmManager.cancel(this.alarmIntent);
            ChatDatabase.instance.setChannelEvent(this.channelId, 0L, "", "");
            this.setAlarmButton.setVisibility(View.VISIBLE);
            this.removeAlarmButton.setVisibility(View.GONE);
        } catch(Exception ignored) {}
    }
    
    public void close() {
        // Does nothing while the activity is gone or finishing. If popping fails, closeFailed
        // makes onResume retry.
        if(this.getActivity() == null || this.getActivity().isFinishing()) {
            return;
        }
        
        try {
            getActivity().getSupportFragmentManager().popBackStack();
        } catch(Exception e) {
            this.closeFailed = true;
        }
    }
    
}
