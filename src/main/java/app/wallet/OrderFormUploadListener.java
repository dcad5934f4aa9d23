/*
 * Handles the reply to an image upload from the order form and keeps the form's upload state in
 * step with it. A failure shows an upload-failure or network alert, clears imagePath and makes the
 * upload button visible again. A success stores body.data._id in uploadedFileId, then, on the UI
 * thread, calls cancelConnection and shows a preview of the image at imagePath. Both callbacks
 * return early when isFinishingOrDestroyed reports true.
 */
package app.wallet;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.wallet.OrderFormActivity;
import tv.ip.school.box.R;

public class OrderFormUploadListener extends JsonResponseCallback {
    private final OrderFormActivity activity;

    public OrderFormUploadListener(OrderFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestError(final RequestException error, final Object response, Notification.NotificationType e) {
        if (activity.isFinishingOrDestroyed()) return;
        try{
            Log.e("WALLETLOG", "uploadFile error: " + error.message);
            Log.e("WALLETLOG", "uploadFile response: " + response.toString());
        }catch (Exception e2){ }

        int code = 0;
        try {
            // Stays 0 if the read throws, which the check below treats as a network error.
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
                // The failure text is a fixed string rather than a resource; any response text
                // follows it after a blank line.
                String erro = responseText.isEmpty() ? "Falha no upload" : "Falha no upload".concat("\n\n").concat(responseText);
                String message = networkError ? activity.getString(R.string.networkError) : erro;
                activity.showAlertDialog("", message);
                // The path is cleared because the success path previews whatever imagePath holds.
                activity.imagePath = "";
                activity.uploadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType e) throws JSONException {
        if (activity.isFinishingOrDestroyed()) return;
        JSONObject responseBody = ((JSONObject) response).optJSONObject("body");
        // getJSONObject and getString throw JSONException when data or _id is missing, which
        // leaves uploadedFileId unchanged and shows no preview.
        JSONObject branding = responseBody.getJSONObject("data");

        // Assigned on the callback's thread before the UI work is posted.
        activity.uploadedFileId = branding.getString("_id");

        try{
            AppLog.log("WALLETLOG", "uploadFile response: " + responseBody.toString());
        }catch (Exception e2){ }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.cancelConnection();
                activity.previewContainer.setVisibility(View.VISIBLE);
                // imagePath is read when the runnable runs, so it must still hold the chosen
                // image's path at that point.
                activity.previewImage.setImageURI(Uri.parse(activity.imagePath));
            }
        });
    }
}
