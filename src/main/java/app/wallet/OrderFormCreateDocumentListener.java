/*
 * Handles the server's reply to a create-document request from the order form. On failure it logs
 * the error, decides whether it counts as a network error from the status code, and shows an alert
 * on the UI thread. On success it reads the new document id from body.data and passes it to
 * OrderFormActivity.onDocumentCreated on the UI thread. Both callbacks return early when
 * isFinishingOrDestroyed reports true.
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

public class OrderFormCreateDocumentListener extends JsonResponseCallback {
    private final OrderFormActivity activity;

    public OrderFormCreateDocumentListener(OrderFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(final RequestException error, final Object response, Notification.NotificationType e) {
        if (activity.isFinishingOrDestroyed()) return;
        // Both calls sit in a try, so a null response or error cannot stop the rest of the
        // handling.
        try{
            Log.e("WALLETLOG", "createDocument error: " + error.message);
            Log.e("WALLETLOG", "createDocument response: " + response.toString());
        }catch (Exception e2){ }

        // Stays 0 if reading the code throws, and 0 then counts as a network error.
        int code = 0;
        try {
            code = error.code;
        }catch (Exception e2){}

        // no status or a server-side failure is reported as a network error
        final boolean networkError = (code == 0 || code >= 500);

        String body = "";
        try {
            body = response.toString();
        }catch (Exception e2){}

        final String responseText = body;

        // The dialog is built inside runOnUiThread, so this callback can be called off the main
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String erro = activity.getString(R.string.order_form_error_message);
                // An empty response leaves only the generic message; otherwise the raw response
                // text follows after a blank line.
                erro = responseText.isEmpty() ? erro : erro.concat("\n\n").concat(responseText);
                String message = networkError ? activity.getString(R.string.networkError) : erro;
                activity.showAlertDialog("", message);
            }
        });
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType e) throws JSONException {
        if (activity.isFinishingOrDestroyed()) return;
        // If body or data is missing, optJSONObject returns null, and the optString call below
        // then throws a NullPointerException.
        JSONObject responseBody = ((JSONObject) response).optJSONObject("body");
        JSONObject branding = responseBody.optJSONObject("data");
        // A missing _id yields an empty string rather than an exception, and that empty id is
        // still passed on.
        final String id = branding.optString("_id", "");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A JSONException from onDocumentCreated is only printed here, so the alert
                    // path is not reached.
                    OrderFormActivity.onDocumentCreated(activity, id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try{
            AppLog.log("WALLETLOG", "createDocument response: " + responseBody.toString());
        }catch (Exception e2){ }
    }
}
