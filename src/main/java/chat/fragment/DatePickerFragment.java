/*
 * Shows a day, month and year picker, seeded from a start timestamp (or the current time when it
 * is 0), and reports the chosen date to the host activity. newInstance packs the settings into
 * arguments, onCreate reads them back into fields, and onCreateView builds the pickers from those
 * fields. Save turns the picked values into a local-midnight timestamp, passes it to the listener
 * if the host implements one, and then pops the back stack, as cancel and background taps also do.
 */
package chat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import tv.ip.school.box.R;

public class DatePickerFragment extends Fragment {
    public NumberPicker dayPicker;
    public NumberPicker monthPicker;
    public NumberPicker yearPicker;

    public TextView titleView;

    public int year, month, day;
    public int maxYear, minYear;
    public long startDateMillis = 0;
    public String title = "";

    public OnDateSelectedListener listener;

    /**
     * A null title is stored as an empty string, so the title view can test isEmpty without a null
     * check.
     */
    public static DatePickerFragment newInstance(long startDate, int maxYear, int minYear, String title) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong("start_date_ts", startDate);
        args.putInt("min_year", minYear);
        args.putInt("max_year", maxYear);
        args.putString("title", title == null ? "" : title);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement the listener, the cast fails and listener stays null,
            // so saving still closes the picker but reports nothing.
            listener = (OnDateSelectedListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, getArguments() is null and the exception is swallowed, leaving the
        // field defaults (0 and empty title, years 0) in place.
        try{
            startDateMillis = getArguments().getLong("start_date_ts", 0);
            maxYear = getArguments().getInt("max_year", 2019);
            minYear = getArguments().getInt("min_year", 1900);
            title = getArguments().getString("title", "");
        }catch (Exception e){}

    }

    public DatePickerFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_date_picker, container, false);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
        View frameView = view.findViewById(R.id.frame_view);
        Button saveBtn = (Button) view.findViewById(R.id.btn_save);

        dayPicker = (NumberPicker) view.findViewById(R.id.day_picker);
        monthPicker = (NumberPicker) view.findViewById(R.id.month_picker);
        yearPicker = (NumberPicker) view.findViewById(R.id.year_picker);

        titleView = view.findViewById(R.id.txt_title);

        dayPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Pads to two digits with ASCII numerals, so 7 shows as "07" whatever the device
                // locale.
                return String.format(Locale.ENGLISH,"%02d", i);
            }
        });
        // Blocking focus on the inner text field keeps the keyboard from opening, so values change
        // only by scrolling.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        monthPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.ENGLISH,"%02d", i);
            }
        });
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        yearPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format(Locale.ENGLISH,"%04d", i);
            }
        });
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The title row is hidden rather than left blank when no title was given.
        if(title.isEmpty()) titleView.setVisibility(View.GONE);
        else titleView.setVisibility(View.VISIBLE);

        titleView.setText(title);

        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);

        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);

        Calendar date = Calendar.getInstance();

        // A start of 0 means "no start date", so the picker opens on today.
        if(startDateMillis != 0) date.setTimeInMillis(startDateMillis);

        year = date.get(Calendar.YEAR);
        month = date.get(Calendar.MONTH);
        day = date.get(Calendar.DAY_OF_MONTH);

        // Only the year is clamped to the picker's range; day and month come straight from the
        // calendar and always fit 1 to 31 and 1 to 12.
        if(year > maxYear) year = maxYear;
        if(year < minYear) year = minYear;

        dayPicker.setValue(day);
        // Calendar months start at 0, so January (0) is shown as 1.
        monthPicker.setValue(month + 1);
        yearPicker.setValue(year);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pickedDay = dayPicker.getValue();

                // The month picker counts from 1, Calendar months from 0
                int pickedMonth = monthPicker.getValue() - 1;

                int pickedYear = yearPicker.getValue();

                Calendar calendar = Calendar.getInstance();
                // The day picker always allows 1 to 31, so a day past the month's end is held to
                // the month's last day: 31 with month 1 (February) gives the last day of February.
                calendar.set(pickedYear, pickedMonth, 1, 0, 0, 0);
                pickedDay = Math.min(pickedDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, pickedDay);


                // set() leaves the current milliseconds in place, so this drops them: 1234567 ms
                // becomes 1234000 ms.
                long time = (calendar.getTimeInMillis() / 1000) * 1000;
                startDateMillis = time;
                if(listener!=null) listener.onDateSelected(time);
                close();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // Tapping the surrounding frame dismisses the picker without reporting a date, just like
        // cancel.
        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        return view;
    }

    public void close() {
        // Pops the top entry of the activity's fragment back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The time passed is in milliseconds at local midnight of the picked day, with no sub-second
     * part.
     */
    public interface OnDateSelectedListener{
        void onDateSelected(long time);
    }

}
