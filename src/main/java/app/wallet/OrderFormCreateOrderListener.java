/*
 * Handles the server's reply to a create-order request from the order form. Errors are logged and
 * shown as an alert on the UI thread. Status 0 or 500 and above shows the network message, and any
 * other status shows the form error followed by the response text. A success only checks that
 * body.data exists, then asks WalletManager to reload for the activity, and shows nothing itself.
 */
package app.wallet;

import android.util.Log;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.wallet.OrderFormActivity;
import tv.ip.school.box.R;

public class OrderFormCreateOrderListener extends JsonResponseCallback {
    private final OrderFormActivity activity;

    public OrderFormCreateOrderListener(OrderFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(final RequestException error, final Object response, Notification.NotificationType e) {
        // Returning here means a reply that arrives after the screen is closing shows no dialog.
        if (activity.isFinishingOrDestroyed()) return;
        try{
            Log.e("WALLETLOG", "createOrder error: " + error.message);
            Log.e("WALLETLOG", "createOrder response: " + response.toString());
        }catch (Exception e2){ }

        int code = 0;
        try {
            // If reading the code throws, it stays 0 and is treated as a network error.
            code = error.code;
        }catch (Exception e2){}

        // no status or a server-side failure is reported as a network error
        final boolean networkError = (code == 0 || code >= 500);

        String body = "";
        try {
            body = response.toString();
        }catch (Exception e2){}

        final String responseText = body;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String erro = activity.getString(R.string.order_form_error_message);
                // With response text "x", the message becomes the form error, a blank line, then
                // "x".
                erro = responseText.isEmpty() ? erro : erro.concat("\n\n").concat(responseText);
                String message = networkError ? activity.getString(R.string.networkError) : erro;
                activity.showAlertDialog("", message);
            }
        });
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType e) throws JSONException {
        if (activity.isFinishingOrDestroyed()) return;
        // A missing body gives null here, so the check below throws a NullPointerException instead
        // of a JSONException.
        JSONObject responseBody = ((JSONObject) response).optJSONObject("body");
        // throws if the response has no data object
        responseBody.getJSONObject("data");

        try{
            AppLog.log("WALLETLOG", "createOrder response: " + responseBody.toString());
        }catch (Exception e2){ }
        
        // Reached only if the data check passed; the reload runs on the callback's thread, not
        // through runOnUiThread.
        WalletManager.getInstance().load(activity);
    }
}
