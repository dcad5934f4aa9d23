/*
 * Handles the reply to a request made with a push token. Success stores the token with
 * setSnsPushToken and logs the reply. Failure only logs the token, leaving the stored value
 * unchanged and passing the error nowhere else.
 */
package app.push.token;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

import org.json.JSONException;

import tv.ip.my.gcm.MyFcmListenerService;

public class SnsTokenCallback extends JsonResponseCallback {

    public final String token;

    public SnsTokenCallback(MyFcmListenerService myFcmListenerService, String token) {
        this.token = token;
    }

    @Override
    public void onRequestError(RequestException requestError, Object result, Notification.NotificationType notificationType) {
        AppLog.logDebug("FIREBASELOG", "ERROR on set SNS Token: " + token);
    }

    @Override
    public void onResponseSuccess(Object result, Notification.NotificationType notificationType) throws JSONException {
        AppContext.instance.settings.setSnsPushToken(token);
        AppLog.logDebug("FIREBASELOG", "SNS Token updated: " + result.toString());
    }

}
