/*
 * Last step of picking an event time: combines the picked date and time in the default time zone
 * into eventTime, turns the event switch on and refreshes the shown date.
 */
package chat.fragment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

public class EventTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    
    public final ChannelEventSetupFragment fragment;
    
    public EventTimeSetListener(ChannelEventSetupFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        this.fragment.pickedHour = hour;
        this.fragment.pickedMinute = minute;
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                this.fragment.pickedYear,
                this.fragment.pickedMonth,
                this.fragment.pickedDay,
                this.fragment.pickedHour,
                this.fragment.pickedMinute,
                0);
        
        // calendar.set leaves the millisecond field from getInstance, so the value carries the
        // current milliseconds until truncated: 12:30:00.437 becomes 12:30:00.000.
        long eventTimestamp = calendar.getTimeInMillis();
        // Truncate milliseconds
        eventTimestamp = (eventTimestamp / 1000) * 1000;
        this.fragment.eventTime = eventTimestamp;
        this.fragment.enableSwitch.setChecked(true);
        
        ChannelEventSetupFragment.showDateTime(this.fragment, eventTimestamp);
    }
}
