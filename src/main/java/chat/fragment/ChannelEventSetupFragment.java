/*
 * Edits the current channel's event and saves it to the server. On view creation getEvent requests
 * the stored event, and the shared responseCallback fills title, description, date text and switch
 * when it returns. Tapping the date text starts a chain of pickers, EventDateSetListener then
 * EventTimeSetListener, which write the picked fields and eventTime back onto this fragment.
 * saveEvent validates the form and PUTs it to the same path; the reply to that updates the channel
 * state, refreshes the host screen and pops the fragment. eventTime is the value the pickers, the
 * load, the save and the callback all share.
 */
package chat.fragment;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.chat.AppContext;
import app.chat.ApiClient;
import app.chat.JsonResponseCallback;
import app.chat.ServicesController;
import app.media.Notification.NotificationType;
import app.ui.listeners.ChatScreenContract;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class ChannelEventSetupFragment extends androidx.fragment.app.Fragment {
    
    public static final int UNSET_ID = 0;
    
    public ImageButton backButton;
    public Button confirmButton;
    public ImageButton sendButton;
    public EditText titleEdit;
    public EditText descriptionEdit;
    public TextView dateTimeView;
    public SwitchCompat enableSwitch;
    
    public JsonResponseCallback responseCallback;
    
    /**
     * Epoch milliseconds of the event being edited; 0 means none picked or, after a save with the
     * switch off, disabled.
     */
    public long eventTime = 0;
    /**
     * Scratch date and time parts handed between the date and time pickers; pickedMonth is
     * zero-based as Calendar.MONTH gives it.
     */
    public int pickedYear;
    public int pickedMonth;
    public int pickedDay;
    public int pickedHour;
    public int pickedMinute;
    
    /**
     * Builds the one callback that handles both the load and the save replies, told apart by their
     * NotificationType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.responseCallback = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(final Object response,
                    final NotificationType type) throws JSONException {
                try {
                    // Work hops to the UI thread because views are changed; with no activity the
                    // call throws and the outer catch drops the reply, and any failure inside the
                    // runnable is swallowed too.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(type == NotificationType.NOTIFICATION_SET_CHANNEL_EVENT) {
                                    // Muted only while the saved event is still ahead; a save with
                                    // the switch off sent time 0, so the channel is unmuted and
                                    // its last update becomes 0.
                                    AppContext.instance.channelState.muted = eventTime > System.currentTimeMillis();
                                    AppContext.instance.channelState.lastUpdated = eventTime;
    
                                    ChatScreenContract chatScreen = (ChatScreenContract) getActivity();
                                    chatScreen.updateChannelEventViews();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                } else if(type == NotificationType.NOTIFICATION_GET_CHANNEL_EVENT) {
                                    // The event lives under body; a missing body makes
                                    // getJSONObject throw, which the inner catch swallows without
                                    // touching the form.
                                    JSONObject notification = ((JSONObject) response).getJSONObject("body");
                                    if(notification != null) {
                                        eventTime = notification.optLong("time", 0);
                                        String title = notification.optString("title", "");
                                        String description = notification.optString("description", "");
    
                                        titleEdit.setText(title);
                                        descriptionEdit.setText(description);
    
                                        showDateTime(ChannelEventSetupFragment.this, eventTime);
                                        // A past event still fills the fields but leaves the
                                        // switch off, so saving without changing it sends time 0.
                                        enableSwitch.setChecked(eventTime > System.currentTimeMillis());
    
                                        boolean muted = eventTime > System.currentTimeMillis();
                                        AppContext.instance.channelState.muted = muted;
                                        AppContext.instance.channelState.lastUpdated = eventTime;
                                    }
                                }
                            } catch(Exception ignored) {
        
                            }
                        }
                    });
                } catch(Exception ignored) {
    
                }
            }
        };
    }
    
    /**
     * Static so the picker listeners can refresh the text: 0 clears it, and any other value shows
     * as the locale's short date plus a 12-hour time with AM/PM, or a 24-hour time when the device
     * uses that.
     */
    public static void showDateTime(ChannelEventSetupFragment fragment, long timestamp) {
        if(timestamp == 0) {
            fragment.dateTimeView.setText("");
            return;
        }
    
        java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String dateString = dateFormat.format(timestamp);
        String timePattern = "hh:mm:ss a";
        if (android.text.format.DateFormat.is24HourFormat(fragment.getContext())) {
            timePattern = "HH:mm:ss";
        }
        String timeString = android.text.format.DateFormat.format(timePattern, timestamp).toString();
        String result = dateString.concat(" ").concat(timeString);

        fragment.dateTimeView.setText(result);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_event_setup, container, false);
        
        this.backButton = rootView.findViewById(R.id.btn_back);
        this.confirmButton = rootView.findViewById(R.id.btn_confirm);
        this.sendButton = rootView.findViewById(R.id.btn_send);
        this.titleEdit = rootView.findViewById(R.id.txt_title);
        this.descriptionEdit = rootView.findViewById(R.id.txt_description);
        this.dateTimeView = rootView.findViewById(R.id.txt_date_time);
        this.enableSwitch = rootView.findViewById(R.id.switch_enable_event);
        
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ChatScreenContract chatScreen = (ChatScreenContract) getActivity();
                    chatScreen.updateChannelEventViews();
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch(Exception e) {}
            }
        });
        
        this.dateTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the stored event's date, or today when eventTime is 0.
                Calendar calendar = Calendar.getInstance();
                if(eventTime != 0) {
                    calendar.setTimeInMillis(eventTime);
                }
                pickedYear = calendar.get(Calendar.YEAR);
                pickedMonth = calendar.get(Calendar.MONTH);
                pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
    
                EventDateSetListener dateSetListener = new EventDateSetListener(ChannelEventSetupFragment.this);
        
                new DatePickerDialog(getContext(), dateSetListener, pickedYear, pickedMonth, pickedDay).show();
            }
        });
        
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveEvent(ChannelEventSetupFragment.this);
            }
        });
        
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveEvent(ChannelEventSetupFragment.this);
            }
        });
        
        this.getEvent();
        
        return rootView;
    }
    
    /**
     * Requests the saved event for the current channel, with the reply going to responseCallback.
     * Without a device id or password it cancels through the controller's callback and sends
     * nothing; without a channel it does nothing.
     */
    private void getEvent() {
        ServicesController controller = AppContext.instance.servicesController;
        
        String chId = AppContext.instance.channelId;
        JsonResponseCallback callback = this.responseCallback;
        
        if(controller.deviceId == null || controller.password == null) {
            controller.callback.onCancelled();
            
        } else if(chId != null) {
            // For device d1 and channel c1 the path is /device/d1/channel/c1/event, the same path
            // saveEvent PUTs to.
            String path = String.format("/device/%s/channel/%s/event", controller.deviceId, chId);
            controller.sendRequestWithSequence(path, NotificationType.NOTIFICATION_GET_CHANNEL_EVENT, callback);
        }
    }
    
    /**
     * Validation applies only with the switch on: title, description and a picked time are all
     * required, else a toast explains and nothing is sent.
     */
    public static void saveEvent(ChannelEventSetupFragment fragment) {
        boolean isEnabled = fragment.enableSwitch.isChecked();
        String titleString = fragment.titleEdit.getText().toString();
        String descriptionString = fragment.descriptionEdit.getText().toString();
    
        if(isEnabled && (titleString.isEmpty() || descriptionString.isEmpty() || fragment.eventTime == 0)) {
            Toast toast = Toast.makeText(fragment.getContext(),
                "Para ativar o evento é preciso preencher todos os campos.", Toast.LENGTH_LONG);
            toast.show();
            
        } else {
            // With the switch off the event is sent with time 0 and whatever title and description
            // are typed, and the fragment's own eventTime is zeroed too, so the save reply unmutes
            // the channel.
            if(!isEnabled) {
                fragment.eventTime = 0;
            }
            
            ServicesController controller = AppContext.instance.servicesController;
            
            String chId = AppContext.instance.channelId;
            long timestamp = fragment.eventTime;
            JsonResponseCallback callback = fragment.responseCallback;
            
            if(controller.deviceId == null || controller.password == null) {
                controller.callback.onCancelled();
                
            } else if(chId != null) {
                String path = String.format("/device/%s/channel/%s/event", controller.deviceId, chId);
                // The body is a JSON object with title, description and time in epoch
                // milliseconds, sent as a PUT with the client's JSON media type; the reply arrives
                // as NOTIFICATION_SET_CHANNEL_EVENT.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", titleString);
                    jsonObject.put("description", descriptionString);
                    jsonObject.put("time", timestamp);
                    controller.putRequest(path, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), jsonObject.toString()),
                            NotificationType.NOTIFICATION_SET_CHANNEL_EVENT, callback);
        
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
}
