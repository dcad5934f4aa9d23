/*
 * Shows and edits the current channel's action banner, which has a text, a link and an enabled
 * flag. When the view is built it asks the server for the banner of AppContext's channel. The
 * callback set up in onCreate then fills the inputs on the UI thread. Send checks and normalises
 * the input, PUTs an {"action_banner":{...}} object to the same device/channel path, and pops this
 * fragment off the back stack once the server accepts it. Both requests need services.deviceId and
 * services.password to be set; without them services.callback.onCancelled() is called and nothing
 * is sent.
 */
package chat.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.media.Notification.NotificationType;

public class ChannelBannerFragment extends androidx.fragment.app.Fragment {
    public ImageButton backButton, sendButton;
    public EditText bannerTextInput, bannerLinkInput;
    public CheckBox enableBannerCheckBox;
    /**
     * Created in onCreate and read by onCreateView, so it exists before the get-banner request
     * goes out; it handles only get-banner replies.
     */
    public JsonResponseCallback bannerCallback;

    public ChannelBannerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bannerCallback = new JsonResponseCallback() {
            @Override
            public void onResponseSuccess(Object response, NotificationType type) throws JSONException {
                try {
                    // Replies tagged with any other notification type are ignored.
                    if (type == NotificationType.NOTIFICATION_GET_CHANNEL_BANNER) {
                        // getActivity() is null after detach; the outer catch swallows the resulting
                        // exception.
                        ChannelBannerFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // getJSONObject throws if "body" or "action_banner" is absent,
                                    // and the catch below then leaves the inputs unchanged.
                                    JSONObject actionBannerJsonObj = ((JSONObject)response).getJSONObject("body").getJSONObject("action_banner");
                                    if (actionBannerJsonObj == null)
                                        return;
                                    // A key missing from the banner object falls back to false or
                                    // an empty string, which clears the matching input.
                                    boolean isActionBannerEnabled = actionBannerJsonObj.optBoolean("enabled", false);
                                    String actionTxt = actionBannerJsonObj.optString("text", "");
                                    String actionLink = actionBannerJsonObj.optString("link", "");
                                    bannerTextInput.setText(actionTxt);
                                    bannerLinkInput.setText(actionLink);
                                    enableBannerCheckBox.setChecked(isActionBannerEnabled);
                                } catch (Exception ign) { }
                            }
                        });
                    }
                } catch (Exception ign) { }
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_change_banner, container, false);

        backButton = view.findViewById(tv.ip.school.box.R.id.btn_back);
        sendButton = view.findViewById(tv.ip.school.box.R.id.btn_send);
        bannerTextInput = view.findViewById(tv.ip.school.box.R.id.txt_banner_txt);
        bannerLinkInput = view.findViewById(tv.ip.school.box.R.id.txt_banner_link);
        enableBannerCheckBox = view.findViewById(tv.ip.school.box.R.id.checkbox_enable_banner);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception, such as a null activity after detach, is ignored, so a late
                    // tap does nothing.
                    ChannelBannerFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception ex) { }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isActionBannerEnabled = enableBannerCheckBox.isChecked();
                String actionTxt = bannerTextInput.getText().toString();
                String actionLink = bannerLinkInput.getText().toString();
                // Only an enabled banner needs both text and link; a disabled banner can be saved
                // with either one empty.
                if (isActionBannerEnabled && (actionTxt.isEmpty() || actionLink.isEmpty())) {
                    Toast.makeText(getContext(), "Para ativar o banner é preciso preencher o texto e o link.", Toast.LENGTH_LONG).show();
                } else {
                    // Trimming comes after the emptiness check above, so a link of only spaces
                    // passes that check and is then handled as an empty link.
                    actionLink = actionLink.trim();
                    if (!actionLink.isEmpty()) {
                        if ((!actionLink.toLowerCase().startsWith("http://")) && (!actionLink.toLowerCase().startsWith("https://"))) { // add se não tiver
                            actionLink = "http://" + actionLink;
                        }
                    }
                    // The normalised link is written back before validation, so the user sees the
                    // exact value that was checked, even when it is rejected.
                    bannerLinkInput.setText(actionLink);
                    if (!actionLink.isEmpty() && (!actionLink.matches("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+"))) {
                        Toast.makeText(getContext(), "O link digitado é inválido. Corrija o link e tente novamente", Toast.LENGTH_LONG).show();
                        return;
                    }
                    AppContext app = AppContext.instance;
                    ServicesController services = app.servicesController;

                    String chatName = app.channelId;
                    // This local callback hides the field of the same name. Success pops this
                    // screen, and the empty onRequestError leaves the screen open with the user's
                    // input.
                    JsonResponseCallback bannerCallback = new JsonResponseCallback() {
                        @Override
                        public void onResponseSuccess(Object response, NotificationType type) throws JSONException {
                            try {
                                ChannelBannerFragment.this.getActivity().getSupportFragmentManager().popBackStack();
                            } catch (Exception ex) { }
                        }

                        @Override
                        public void onRequestError(RequestException exc, Object response, NotificationType type) {
                        }
                    };
                    String deviceId = services.deviceId;
                    // If credentials are present but channelId is null, the click sends nothing
                    // and does not call onCancelled.
                    if (deviceId != null && services.password != null) {
                        if (chatName != null) {
                            // For example deviceId "d1" and channel "c2" give
                            // "/device/d1/channel/c2".
                            String deviceUri = String.format("/device/%s/channel/%s", deviceId, chatName);

                            JSONObject root = new JSONObject();
                            JSONObject actionBannerJsonObj = new JSONObject();
                            try {
                                actionBannerJsonObj.put("text", actionTxt);
                                actionBannerJsonObj.put("link", actionLink);
                                actionBannerJsonObj.put("enabled", isActionBannerEnabled);
                                root.put("action_banner", actionBannerJsonObj);
                                okhttp3.RequestBody body = okhttp3.RequestBody.create(
                                        ApiClient.jsonMediaType(),
                                        root.toString());
                                services.putRequest(deviceUri, body, NotificationType.NOTIFICATION_SET_CHANNEL_BANNER, bannerCallback);
                            } catch (JSONException e) {
                                // A JSONException from building the body is only printed, and no
                                // request is sent.
                                e.printStackTrace();
                            }
                        }

                    } else {
                        services.callback.onCancelled();
                        return;
                    }
                }
            }
        });

        // The banner is fetched again each time the view is created, so the inputs show the
        // server's current values.
        AppContext app = AppContext.instance;
        ServicesController services = app.servicesController;

        String chatName = app.channelId;
        JsonResponseCallback bannerCallback = this.bannerCallback;
        String deviceId = services.deviceId;
        // This is the same credential guard as on the send path; the view is still returned so the
        // screen shows, but with empty inputs.
        if (deviceId == null || services.password == null) {
            services.callback.onCancelled();
            return view;
        }
        if (chatName != null) {
            String devicePath = String.format("/device/%s/channel/%s",
                    deviceId, chatName);
            // The answer arrives in bannerCallback from onCreate, tagged with the get-banner type that
            // callback checks for.
            services.sendRequestWithSequence(devicePath, NotificationType.NOTIFICATION_GET_CHANNEL_BANNER, bannerCallback);
        }

        return view;
    }
}
