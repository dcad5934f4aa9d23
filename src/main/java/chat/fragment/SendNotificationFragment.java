/*
 * Lets the user compose a push notification for the current channel or room and send it through
 * AppContext's services controller. The title is pre-filled with the hosting screen's title, and
 * the switch chooses whether the payload's action is join or read. On send, the button is
 * disabled, and the topic name and JSON payload are built from AppContext state. The request
 * callback then either closes the screen or shows an error dialog and re-enables the button.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.ui.listeners.ChatScreenContract;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class SendNotificationFragment extends Fragment {

    public EditText titleInput;
    public EditText messageInput;
    public SwitchCompat joinChannelSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_notification, container,false);

        ImageButton btnBack = view.findViewById(R.id.btn_back);
        Button btnSend = view.findViewById(R.id.btn_send);
        titleInput = view.findViewById(R.id.txt_title);
        messageInput = view.findViewById(R.id.txt_message);
        joinChannelSwitch = view.findViewById(R.id.switch_join_channel);

        // The switch label follows the same room/channel mode that picks the topic prefix when
        // sending.
        if(AppContext.instance.isRoomMode()){
            joinChannelSwitch.setText("Entrar na turma ao clicar na notificação");
        }else{
            joinChannelSwitch.setText("Entrar no canal ao clicar na notificação");
        }

        String channelName = "";
        // If the activity is missing or does not implement ChatScreenContract, the exception is
        // ignored and the title starts empty.
        try{
            channelName = ((ChatScreenContract)getActivity()).getScreenTitle();
        }catch (Exception e){
        }

        titleInput.setText(channelName);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    getActivity().getSupportFragmentManager().popBackStack();
                } catch (Exception e) {
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled first so repeated taps cannot send twice while the request is pending;
                // the empty-field path and the request-error path both turn it back on.
                view.setEnabled(false);

                String address = AppContext.instance.channelId;
                if(address == null || address.isEmpty()) return;

                String realm = AppContext.instance.settings.appNameId;

                String prefix = AppContext.instance.isRoomMode()?"room":"channel";
                // Topic example: in room mode with realm demo and address 42, channel is
                // room.demo.42; outside room mode it is channel.demo.42.
                String channel = prefix.concat(".").concat(realm).concat(".").concat(address);


                String actionType = joinChannelSwitch.isChecked() ? "join":"read";
                String title = titleInput.getText().toString();
                String text = messageInput.getText().toString();

                // Both title and message are required; the dialog explains this and the button is
                // re-enabled for another try.
                if (title.isEmpty() || text.isEmpty()) {
                    //Apresenta mensagem de errOK
                    new AlertDialog.Builder(requireContext()).setTitle(R.string.send_notification).setMessage("Verifique se os campos foram preenchidos corretamente").setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();

                    view.setEnabled(true);
                    return;
                }

                JSONObject notificationData = new JSONObject();
                try {

                    // type repeats the prefix and target the bare address, so the payload carries
                    // the parts of the topic name as separate fields.
                    notificationData.put("type",prefix);
                    notificationData.put("action",actionType);
                    notificationData.put("realm",realm);
                    notificationData.put("title",title);
                    notificationData.put("text",text);
                    notificationData.put("target",address);
                    // The password is added only when one is set and non-empty.
                    if(AppContext.instance.getPassword() != null && !AppContext.instance.getPassword().isEmpty()){
                        notificationData.put("password",AppContext.instance.getPassword());
                    }

                    AppContext.instance.servicesController.notifySnsTopic(channel, notificationData, new JsonResponseCallback() {
                        @Override
                        public void onResponseSuccess(Object value, Notification.NotificationType action) throws JSONException {

                            //Sair da tela
                            try {
                                // On success the screen closes; any failure doing so is ignored.
                                getActivity().getSupportFragmentManager().popBackStack();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onRequestError(RequestException error, final Object value, Notification.NotificationType type) {

                            // A null error is treated as code 0, the client-side case.
                            int errorCode = 0;
                            if(error != null){
                                errorCode = error.code;
                            }


                            String errorMessage = "";
                            // Example: 0, 500 or 504 ask the user to retry later; 401 or 403 add
                            // the permission sentence; any other code, such as 404, shows only the
                            // first sentence.
                            if (errorCode == 0 || errorCode >= 500) {
                                //error on server: 500, 502, 504
                                //error on client: 0
                                errorMessage = "Falha no envio da notificação.";
                                errorMessage += "\n\nTente novamente mais tarde.";
                            }else{
                                //error on request
                                errorMessage = "Falha no envio da notificação.";

                                if (errorCode == 401 || errorCode == 403) {
                                    errorMessage += "\n\nVocê não tem permissão para enviar notificações neste canal";
                                }
                            }

                            //Apresenta mensagem de errOK
                            if (getActivity() == null || getActivity().isFinishing()) return;
                            final String message = errorMessage;
                            // The dialog and the re-enabled button are posted to the UI thread,
                            // and the activity state is checked again there since it may change
                            // before the runnable runs.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(requireContext()).setTitle(R.string.send_notification).setMessage(message).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).create();

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        alertDialog.show();
                                    }

                                    view.setEnabled(true);//Habilita novamente o botão em caso de erro
                                }
                            });
                        }
                    });

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

}
