/*
 * Lets a channel admin view and edit up to three welcome messages for the current channel. When
 * the view is built, it requests the channel with reqadmin=1, and welcomeListener fills the three
 * inputs from body.welcomeMessages on the UI thread. Send collects the non-blank inputs in order
 * and PUTs them as a welcomeMessages array of text objects; on success the screen closes itself.
 * Both requests call services.callback.onCancelled when the device id or password is missing, and
 * send nothing when there is no channel id.
 */
package chat.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.media.Notification;

/**
 * UI Fragment (tela) de edição das mensagens de boas-vindas do canal
 */
public class ChangeWelcomeMessageFragment extends androidx.fragment.app.Fragment {
    /**
     * Set in onCreate and passed as the callback for the welcome-message fetch issued at the end of onCreateView,
     * so onCreate must run before onCreateView.
     */
    public JsonResponseCallback welcomeListener;
    public ImageButton backButton;
    public ImageButton sendButton;


    /**
     * The three inputs map in order to the first three entries of the welcome-message array, both
     * when loading and when sending.
     */
    public EditText welcomeMsg1Input;
    public EditText welcomeMsg2Input;
    public EditText welcomeMsg3Input;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Preenche os campos com as mensagens de boas-vindas recebidas (no máximo 3)
        welcomeListener = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {
                try {
                    // Responses of any other type are ignored and leave the inputs untouched.
                    if (type == Notification.NotificationType.NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE) {
                        JSONObject resp = (JSONObject) response;

                        // The response can arrive off the main thread, so the EditText updates are
                        // posted to the UI thread; getActivity() must still return an activity at that
                        // point.
                        ChangeWelcomeMessageFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing body throws and is swallowed below, leaving every
                                    // input unchanged; a missing welcomeMessages array yields null
                                    // and also changes nothing.
                                    JSONArray welcomeMessages = resp.getJSONObject("body").optJSONArray("welcomeMessages");
                                    if (welcomeMessages != null) {
                                        int messageCount = 0;
                                        for (int i = 0; i < welcomeMessages.length(); i++) {
                                            JSONObject welcomeMessage = welcomeMessages.getJSONObject(i);
                                            // Entries without a text key use no slot: [{},
                                            // {text:a}, {text:b}] puts a in the first input and b
                                            // in the second, and leaves the third as it was.
                                            if (welcomeMessage.has("text")) {
                                                if (AppContext.debugEnabled) {
                                                    Log.d("WELCOMEMSGLOG", welcomeMessage.getString("text"));
                                                }

                                                // The text is logged before this check, so with
                                                // debugging on, a fourth text is logged but not
                                                // shown.
                                                if (messageCount >= 3) break;
                                                if (messageCount == 0) {
                                                    welcomeMsg1Input.setText(welcomeMessage.getString("text"));
                                                } else if (messageCount == 1) {
                                                    welcomeMsg2Input.setText(welcomeMessage.getString("text"));
                                                } else if (messageCount == 2) {
                                                    welcomeMsg3Input.setText(welcomeMessage.getString("text"));
                                                }
                                                // Counts only entries that filled an input; inputs
                                                // past the last received text keep their current
                                                // contents.
                                                ++messageCount;
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    // Ignore
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        };
    }

    /**
     * Monta a view de edição das mensagens de boas-vindas do canal
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(tv.ip.school.box.R.layout.fragment_change_welcome_message, container, false);

        backButton = rootView.findViewById(tv.ip.school.box.R.id.btn_back);
        sendButton = rootView.findViewById(tv.ip.school.box.R.id.btn_send);

        welcomeMsg1Input = rootView.findViewById(tv.ip.school.box.R.id.txt_welcome_msg_1);
        welcomeMsg2Input = rootView.findViewById(tv.ip.school.box.R.id.txt_welcome_msg_2);
        welcomeMsg3Input = rootView.findViewById(tv.ip.school.box.R.id.txt_welcome_msg_3);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The try covers a fragment no longer attached, where getActivity can return
                    // null.
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> messages = new ArrayList<String>();

                String welcomeMsg1 = welcomeMsg1Input.getText().toString();
                String welcomeMsg2 = welcomeMsg2Input.getText().toString();
                String welcomeMsg3 = welcomeMsg3Input.getText().toString();

                // Blankness is tested on the trimmed text but the untrimmed text is sent; "  hi "
                // goes out with its spaces, while an input of only spaces is dropped.
                if (!welcomeMsg1.trim().isEmpty()) {
                    messages.add(welcomeMsg1);
                }
                if (!welcomeMsg2.trim().isEmpty()) {
                    messages.add(welcomeMsg2);
                }
                if (!welcomeMsg3.trim().isEmpty()) {
                    messages.add(welcomeMsg3);
                }

                // Skipping blank inputs closes gaps, so filling only inputs one and three sends a
                // two-entry array.
                AppContext app = AppContext.instance;
                ServicesController services = app.servicesController;
                String channelId = app.channelId;

                JsonResponseCallback welcomeMessageCallback = new JsonResponseCallback() {
                    @Override
                    public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {
                        // Dismiss fragment
                        try {
                            // Closing on success returns to the previous screen; the try covers a
                            // detached fragment.
                            ChangeWelcomeMessageFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }

                    @Override
                    public void onRequestError(RequestException exception, Object response, Notification.NotificationType type) {

                    }
                };

                if (services.deviceId == null || services.password == null) {
                    services.callback.onCancelled();
                } else if (channelId != null) {
                    // With device id d1 and channel c9 this yields
                    // /device/d1/channel/c9/welcome-messages.
                    String url = String.format("/device/%s/channel/%s/welcome-messages", services.deviceId, channelId);
                    JSONObject postObject = new JSONObject();
                    JSONArray welcomeMessages = new JSONArray();
                    try {
                        for (String message : messages) {
                            JSONObject messageObject = new JSONObject();
                            messageObject.put("text", message);
                            welcomeMessages.put(messageObject);
                        }
                        // When every input is blank, the body carries an empty welcomeMessages
                        // array.
                        postObject.put("welcomeMessages", welcomeMessages);

                        // The body is the JSON text sent with the JSON media type that ApiClient
                        // supplies.
                        services.putRequest(url, okhttp3.RequestBody.create(ApiClient.jsonMediaType(), postObject.toString()), Notification.NotificationType.NOTIFICATION_SET_CHANNEL_WELCOME_MESSAGE, welcomeMessageCallback);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Fetch Welcome Message Configuration From Server
        AppContext app = AppContext.instance;
        ServicesController services = app.servicesController;
        String channelId = app.channelId;
        // The request uses welcomeListener, so it fills the inputs only if onCreate has already
        // set that field.
        JsonResponseCallback welcomeMessageCallback = welcomeListener;
        if (services.deviceId == null || services.password == null) {
            services.callback.onCancelled();
        } else if (channelId != null) {
            // Same device and channel path as the save request, without the suffix and with
            // reqadmin=1 added.
            String url = String.format("/device/%s/channel/%s?reqadmin=1", services.deviceId, channelId);
            services.sendRequestWithSequence(url, Notification.NotificationType.NOTIFICATION_GET_CHANNEL_WELCOME_MESSAGE, welcomeMessageCallback);
        }

        // The inputs are already bound when the request goes out, so a reply can write into them.
        return rootView;
    }
}
