/*
 * Second step of picking an event time: stores the chosen date on the setup fragment and opens a
 * time picker that reports to the same fragment.
 */
package chat.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import java.util.Calendar;

public class EventDateSetListener implements DatePickerDialog.OnDateSetListener {
    
    public final ChannelEventSetupFragment fragment;
    
    public EventDateSetListener(ChannelEventSetupFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        this.fragment.pickedYear = year;
        this.fragment.pickedMonth = month;
        this.fragment.pickedDay = dayOfMonth;
        
        // The time picker starts at the existing event's hour and minute, or at the current time
        // when eventTime is 0, and uses 24-hour mode when the device does.
        Calendar calendar = Calendar.getInstance();
        if(this.fragment.eventTime != 0) {
            calendar.setTimeInMillis(this.fragment.eventTime);
        }
        
        this.fragment.pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
        this.fragment.pickedMinute = calendar.get(Calendar.MINUTE);
        
        EventTimeSetListener timeSetListener = new EventTimeSetListener(this.fragment);
        
        new TimePickerDialog(this.fragment.getContext(), timeSetListener,
                this.fragment.pickedHour, this.fragment.pickedMinute,
                DateFormat.is24HourFormat(this.fragment.getContext())).show();
    }

}
