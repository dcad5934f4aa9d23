/*
 * Lets the user set the tribune duration of the current channel with hour, minute and second
 * pickers, starting from channelState.tribuneDuration in seconds. Save turns the pickers into a
 * total in seconds. A total of zero calls app.reset(); otherwise, for a non-empty channelId, it
 * sends a TRIBUNE_ENABLE chat event with the limit in milliseconds and requests up to three
 * channel mode changes based on ChannelState flags. Save, Cancel and a tap on the frame all pop
 * this fragment off the back stack.
 */
package chat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import java.util.Locale;

import app.chat.AppContext;
import app.channel.model.ChannelState;

public class TimePickerFragment extends androidx.fragment.app.Fragment {
    public NumberPicker hourPicker, minutesPicker, secondsPicker;
    public AppContext app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = AppContext.instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_time_picker, container, false);
        Button cancelButton = view.findViewById(tv.ip.school.box.R.id.btn_cancel);
        View frameView = view.findViewById(tv.ip.school.box.R.id.frame_view);
        Button saveButton = view.findViewById(tv.ip.school.box.R.id.btn_save);
        hourPicker = view.findViewById(tv.ip.school.box.R.id.hour_picker);
        minutesPicker = view.findViewById(tv.ip.school.box.R.id.minutes_picker);
        secondsPicker = view.findViewById(tv.ip.school.box.R.id.seconds_picker);

        // Hours are limited to 0 or 1, so the longest duration that can be picked is 1:59:59, or
        // 7199 seconds.
        hourPicker.setMaxValue(1);
        hourPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);

        // Splits tribuneDuration seconds into hours, minutes and seconds; for example 4000 gives 1
        // hour, 6 minutes and 40 seconds.
        int left = app.channelState.tribuneDuration;
        int hours = left / 3600;
        left = left - (hours * 3600);
        int minutes = left / 60;
        int seconds = left - (minutes * 60);

        hourPicker.setValue(hours);
        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example 1 hour, 6 minutes and 40 seconds give 3600 + 360 + 40 = 4000
                // seconds.
                int limit = hourPicker.getValue() * 60 * 60 + minutesPicker.getValue() * 60 + secondsPicker.getValue();
                if (limit == 0) {
                    // A zero total sends no TRIBUNE_ENABLE event and requests no mode change.
                    app.reset();
                } else {
                    String chatName = app.channelId;
                    if (chatName != null && !chatName.isEmpty()) {
                        // Pre-increment moves commandCounter on before it is used. For example
                        // counter 5, channel "abc" and 4000 s give "TRIBUNE_ENABLE 6 #abc
                        // 4000000". Locale.ENGLISH keeps the digits ASCII.
                        app.sendChatEvent(String.format(Locale.ENGLISH, "TRIBUNE_ENABLE %d #%s %d", ++app.commandCounter,
                                app.channelId, limit * 1000), app.connection.output, false);
                        if (app.channelState.selfVoiceEnabled) {
                            // Requested only when channelState.selfVoiceEnabled is true.
                            app.heartEngine.engine.requestSetChannelMode(app.channelId, "-f", "");
                        }
                        ChannelState state = app.channelState;
                        // "+u" with "7" is requested unless a voice limit is already on with a
                        // value of 2 or more; for example an enabled limit of 1 is still replaced.
                        if (!state.voiceLimitEnabled || state.voiceLimitValue < 2) {
                            app.heartEngine.engine.requestSetChannelMode(app.channelId, "+u", "7");
                        }
                        if (!app.channelState.multiVoiceEnabled) {
                            // "+V" is requested only while multiVoiceEnabled is false.
                            app.heartEngine.engine.requestSetChannelMode(app.channelId, "+V", "");
                        }
                    }
                }
                // Runs on every save path, including an empty channelId where nothing was sent.
                close();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();

            }
        });

        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

       return view;
    }

    public void close() {
        // Unlike ChannelBannerFragment, there is no try/catch here, so a call after detach throws
        // on the null activity.
        this.getActivity().getSupportFragmentManager().popBackStack();
    }
}
