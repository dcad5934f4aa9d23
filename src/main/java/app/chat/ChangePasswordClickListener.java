/*
 * Checks the three password fields of a change-password dialog when its button is clicked. If they
 * pass, it sends the current and new passwords as a JSON PUT to the user's password path.
 * Validation failures and request errors appear in the dialog's error text view in the error
 * color. Success dismisses the dialog and opens a separate confirmation alert. Both response
 * callbacks post their view work to the main looper, so the views are touched only from the main
 * thread. The request goes out only when the services controller holds both a device id and a
 * password.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.Notification;
import tv.ip.school.box.R;

public class ChangePasswordClickListener implements View.OnClickListener {
    public final AppContext owner;
    public final EditText currentPasswordField, newPasswordField, confirmPasswordField;
    public final Context context;
    public final AlertDialog dialog;
    public final TextView errorView;

    public ChangePasswordClickListener(AppContext owner, EditText currentPassword, EditText newPassword, EditText confirmPassword, Context context, TextView errorView, AlertDialog alertDialog) {
        this.owner = owner;
        this.currentPasswordField = currentPassword;
        this.newPasswordField = newPassword;
        this.confirmPasswordField = confirmPassword;
        this.context = context;
        this.errorView = errorView;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        // All three fields are read again on each click, so the latest typed text is checked.
        // errorMessage starts empty and stays empty only when every check passes.
        String currentPassword = currentPasswordField.getText().toString(),
        newPassword = newPasswordField.getText().toString(),
        confirmPassword = confirmPasswordField.getText().toString(),
        errorMessage = "";

        // The checks run in order and only the first failure is shown. An empty current password
        // wins over a short new one, which wins over a mismatch. For example, current '' with new
        // 'abc' shows only the fill-current-password message.
        if (currentPassword.isEmpty()) {
            errorMessage = context.getString(R.string.fill_current_password);
        }
        else if (newPassword.length() < 5) {
            // A new password shorter than 5 characters fails here, so 'abcd' is rejected and
            // 'abcde' moves on to the confirmation check.
            errorMessage = context.getString(R.string.change_password_error_message);
        }
        else if (!newPassword.equals(confirmPassword)) {
            errorMessage = context.getString(R.string.change_password_error_message_2);
        }

        if (!errorMessage.isEmpty()) {
            this.errorView.setTextColor(AppContext.resolveColor(context, R.color.nick_hint_error));
            this.errorView.setText(errorMessage);
        }
        else {
            // Black text with the waiting message marks the request as in flight. It stays until
            // the error callback replaces it or the success callback dismisses the dialog.
            this.errorView.setTextColor(AppContext.resolveColor(context, R.color.black));
            this.errorView.setText(R.string.waiting_for_server_response);

            ServicesController services = this.owner.servicesController;
            // The nickname becomes the user segment of the request path, so nickname 'ana' gives
            // /user/ana/password.
            String userToken = this.owner.getNickname();

            JsonResponseCallback callback = new JsonResponseCallback() {
                @Override
                public void onRequestError(RequestException error, Object contentJsonObject, Notification.NotificationType code) {
                    // The message is worked out on whatever thread runs the callback. Only the
                    // text view update is posted to the main looper.
                    final String message = getErrorMessageFromErr(error);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                errorView.setTextColor(AppContext.resolveColor(context, R.color.nick_hint_error));
                                errorView.setText(message);
                            }
                            catch (Exception e) {
                            }
                        } });
                }

                @Override
                public void onResponseSuccess(Object contentJsonObject, Notification.NotificationType code) throws JSONException {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                // The input dialog is closed first, and then a new alert on the
                                // same context reports success. That alert's close button only
                                // dismisses the alert itself.
                                dialog.dismiss();

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.change_password)
                                        .setMessage(R.string.change_password_success_message)
                                        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }

                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                            catch (Exception e) {
                            }
                        } });
                }

                // Starts from the generic error message. A null error keeps it. Code 0, or any
                // code of 500 and above, gives the fourth message. Any other code parses the
                // payload as a JSON array and looks for an entry whose field is password and whose
                // cause is invalid, both compared ignoring case. For example, code 400 with
                // [{"field":"PASSWORD","cause":"Invalid"}] gives the invalid-password message.
                // Code 400 with unparseable text keeps the generic one.
                private String getErrorMessageFromErr(RequestException error) {
                    String errorMessage = context.getString(R.string.change_password_error_message_3);

                    if ( null != error ) {
                        if ( 0 == error.code || error.code >= 500 ) {
                            errorMessage = context.getString(R.string.change_password_error_message_4);
                        }
                        else {
                            try {
                                if ( null != error.payload ) {
                                    JSONArray errArray = new JSONArray((String) error.payload);

                                    JSONObject errItemObj;
                                    for ( int i = 0; i < errArray.length(); i++ ) {
                                        errItemObj = errArray.optJSONObject(i);
                                        String field = errItemObj.optString("field", ""),
                                                cause = errItemObj.optString("cause", "");

                                        if ( field.equalsIgnoreCase("password") && cause.equalsIgnoreCase("invalid") ) {
                                            errorMessage = context.getString(R.string.change_password_error_message_5);
                                            // The first matching entry ends the scan, so later
                                            // entries cannot change the message.
                                            break;
                                        }
                                    }

                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return errorMessage;
                }

            };

            // Without both credentials nothing is sent. The controller's onCancelled runs instead,
            // and the waiting message is left on screen.
            if ( null != services.deviceId && null != services.password ) {
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("password", currentPassword);
                    jsonObj.put("new_password", newPassword);

                    // The body is {"password": current, "new_password": new}. The reply reaches
                    // the callback above tagged with the set-password notification type.
                    services.putRequest(String.format("/user/%s/password", userToken), okhttp3.RequestBody.create(ApiClient.jsonMediaType(), jsonObj.toString()), Notification.NotificationType.NOTIFICATION_SET_PASSWORD, callback);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                services.callback.onCancelled();
            }
        }
    }

}
