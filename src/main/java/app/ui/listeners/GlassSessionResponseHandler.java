/*
 * Handles the reply to a glass session creation request. It reads nick, device id and password
 * from the response body, joins them with spaces, Base64-encodes the result and renders it as a
 * ZXing QR code on the activity. UI work is posted to the UI thread, every outcome cancels the
 * activity's connection, and failures show a toast.
 */
package app.ui.listeners;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.activities.CreateGlassSessionActivity;
import tv.ip.school.box.R;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.Notification;

public class GlassSessionResponseHandler extends JsonResponseCallback {

    public final CreateGlassSessionActivity activity;

    public GlassSessionResponseHandler(CreateGlassSessionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponseSuccess(Object response, Notification.NotificationType type) throws JSONException {

        JSONObject body = ((JSONObject) response).getJSONObject("body");
        String user = body.optString("nick", "");
        String deviceId = body.optString("device_id", "");
        String pass = body.optString("password", "");
        // trim removes the separators when fields are empty, so all three empty gives "" and
        // selects the failure branch. For example, "a", "b" and "c" give "a b c".
        final String authRequestString = user.concat(" ").concat(deviceId).concat(" ").concat(pass).trim();
        // NO_PADDING drops trailing '=' characters, and without NO_WRAP long input still gets line
        // breaks.
        final String qrCode = Base64.encodeToString(authRequestString.getBytes(), Base64.NO_PADDING);

        activity.runOnUiThread(new Runnable() {

            public void run() {
                if (authRequestString.isEmpty()) {
                    activity.cancelConnection();
                    Toast.makeText(activity, R.string.create_glass_sassion_failed, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        com.google.zxing.common.BitMatrix result = new com.google.zxing.qrcode.QRCodeWriter().encode(qrCode, com.google.zxing.BarcodeFormat.QR_CODE, 150, 150);
                        int w = result.getWidth(), h = result.getHeight();
                        Bitmap bmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                        for (int x = 0; x < w; x++) {
                            for (int y = 0; y < h; y++) {
                                // Each set module becomes a black pixel and each clear one white,
                                // so the two-color RGB_565 format is enough.
                                bmap.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        activity.messageText.setText(R.string.create_glass_session_message_2);
                        activity.createSessionButton.setVisibility(View.GONE);
                        activity.qrCodeView.setVisibility(View.VISIBLE);
                        activity.qrCodeView.setImageBitmap(bmap);
                        // The connection is cancelled on success too, so every path releases it.
                        activity.cancelConnection();
                    } catch (com.google.zxing.WriterException e) {
                        e.printStackTrace();
                        activity.cancelConnection();
                        Toast.makeText(activity, R.string.create_glass_sassion_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
    }

    @Override
    public void onRequestError(RequestException e, Object response, Notification.NotificationType type) {
        // Every request error is reported with the unauthorized toast, whatever its cause.
        activity.runOnUiThread(new Runnable() {

            public void run() {
                activity.cancelConnection();
                Toast.makeText(activity, R.string.create_glass_sassion_failed_unauth, Toast.LENGTH_SHORT).show();
            }

        });
    }

}
