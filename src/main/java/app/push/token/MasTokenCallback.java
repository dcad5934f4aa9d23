/*
 * Handles the reply to a request made with a push token. On success the token is saved in settings
 * with setPushToken and the reply is logged. On failure the token is logged and the error goes to
 * AppContext's shared request-error handling with no extra argument.
 */
package app.push.token;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

import org.json.JSONException;

import tv.ip.my.gcm.MyFcmListenerService;

public class MasTokenCallback extends JsonResponseCallback {

    public final String token;

    public MasTokenCallback(MyFcmListenerService myFcmListenerService, String token) {
        this.token = token;
    }

    @Override
    public void onRequestError(RequestException requestError, Object result, Notification.NotificationType notificationType) {
        AppLog.logDebug("FIREBASELOG", "ERROR on set MAS Token: " + token);
        AppContext.instance.handleRequestError(requestError, notificationType, null);
    }

    @Override
    public void onResponseSuccess(Object result, Notification.NotificationType notificationType) throws JSONException {
        AppContext.instance.settings.setPushToken(token);
        AppLog.logDebug("FIREBASELOG", "MAS Token updated: " + result.toString());
    }

}
