/*
 * Enables automatic FCM initialization, then asks Firebase Messaging for the registration token
 * asynchronously. When the token arrives and a user is logged in, it is compared
 * case-insensitively with two stored tokens, the MAS one and the SNS one. Each one that differs is
 * sent through the services controller on its own request. A stored value is replaced only in that
 * request's success callback, so a failed send leaves the old value and the next run will try
 * again.
 */
package app.ui.listeners;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

public class FcmTokenRefreshTask implements Runnable {

    private final BaseActivity2 owner;

    public FcmTokenRefreshTask(BaseActivity2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        /*
         * Enables FCM auto-init, then sends the current FCM token to MAS and SNS
         * when it differs from the stored ones.
         * */
        AppLog.logDebug("FIREBASELOG", "checkPushToken");

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.setAutoInitEnabled(true);

        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Task<String> tokenTask = messaging.getToken();

        // Everything below runs later, when the token task completes; run() itself returns right
        // after registering this listener.
        tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                // On failure the exception is logged and nothing is sent or stored.
                if (!task.isSuccessful()) {
                    AppLog.logError("FIREBASELOG", "Fetching FCM registration token failed",
                            task.getException());
                    return;
                }

                final String token = task.getResult();

                AppLog.logDebug("FIREBASELOG", "getToken: token from FCM: " + token);

                // With no logged-in user the token is only logged; neither service is contacted
                // and neither stored value changes.
                if (AppContext.instance.isLoggedIn()) {

                    AppLog.logDebug("FIREBASELOG",
                            "getToken: MAS token in DB : " + owner.controller.settings.pushToken);

                    // equalsIgnoreCase returns false for a null argument, so when no MAS token is
                    // stored yet the fetched token is always sent.
                    if (!token.equalsIgnoreCase(owner.controller.settings.pushToken)) {

                        AppLog.logDebug("FIREBASELOG", "setToken to MAS: " + token);

                        owner.controller.servicesController.setDeviceToken(token, new JsonResponseCallback() {
                            @Override
                            public void onRequestError(RequestException ex, Object sentBody,
                                                       Notification.NotificationType requestType) {
                                AppLog.logError("FIREBASELOG", "ERROR on set MAS Token: " + token);
                                // A MAS failure is also passed to the app-wide request error
                                // handler, with no user argument.
                                AppContext.instance.handleRequestError(ex, requestType, null);
                            }

                            @Override
                            public void onResponseSuccess(Object rs,
                                                          Notification.NotificationType requestType) throws JSONException {
                                // The token is stored only after the server accepts it, which
                                // keeps the stored value matching what MAS last acknowledged.
                                owner.controller.settings.setPushToken(token);
                                AppLog.logDebug("FIREBASELOG", "MAS Token updated: " + rs.toString());
                            }
                        });
                    }

                    AppLog.logDebug("FIREBASELOG",
                            "getToken: SNS token in DB : " + owner.controller.settings.snsPushToken);

                    // This check does not depend on the MAS branch above, so both requests can be
                    // in flight at once.
                    if (!token.equalsIgnoreCase(owner.controller.settings.snsPushToken)) {

                        AppLog.logDebug("FIREBASELOG", "setToken to SNS " + token);

                        owner.controller.servicesController.setSnsToken(token, new JsonResponseCallback() {

                            @Override
                            public void onRequestError(RequestException ex, Object sentBody,
                                                       Notification.NotificationType requestType) {
                                // An SNS failure is only logged; the stored SNS token stays
                                // unchanged.
                                AppLog.logError("FIREBASELOG", "ERROR on set SNS Token: " + token);
                            }

                            @Override
                            public void onResponseSuccess(Object rs,
                                                          Notification.NotificationType requestType) throws JSONException {
                                owner.controller.settings.setSnsPushToken(token);
                                AppLog.logDebug("FIREBASELOG", "SNS Token updated: " + rs.toString());
                            }
                        });
                    }
                }
            }
        });
    }
}
