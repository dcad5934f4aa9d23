package app.ui.listeners;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.media.AppLog;
import app.media.Notification;

/**
 * Turns on push auto-init, fetches the current FCM token and re-registers it with each backend
 * whose stored token differs.
 */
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
        AppLog.debug("FIREBASELOG", "checkPushToken");

        FirebaseMessaging firebaseMessaging = FirebaseMessaging.c();
        FirebaseMessaging.a autoInit = firebaseMessaging.g_4;
        // The auto-init state is changed under its own lock so concurrent readers see one
        // consistent update.
        synchronized (autoInit) {
            autoInit.a();
            g.d.b.p.b eventHandler = autoInit.c;
            if (eventHandler != null) {
                autoInit.a.c(g.d.b.f_2.class, eventHandler);
                autoInit.c = null;
            }
            g.d.b.g_2 firebaseApp = firebaseMessaging.a_4;
            firebaseApp.a();
            SharedPreferences.Editor editor = firebaseApp.a.getSharedPreferences("com.google.firebase.messaging", 0).edit();
            // Persists auto_init in Firebase's messaging preferences so the setting survives
            // restarts.
            editor.putBoolean("auto_init", true);
            editor.apply();
            firebaseMessaging.h();
            autoInit.d = Boolean.TRUE;
        }

        FirebaseMessaging messaging = FirebaseMessaging.c();
        g.d.b.r.a.a instanceIdInternal = messaging.b;
        g.d.a.b.m.i_2 tokenTask;
        // Without the instance-id component, the token is fetched on the messaging executor
        // through a task source instead.
        if (instanceIdInternal != null) {
            tokenTask = instanceIdInternal.a();
        } else {
            g.d.a.b.m.j_2 taskSource = new g.d.a.b.m.j_2<>();
            messaging.h.execute(new g.d.b.v.t(messaging, taskSource));
            tokenTask = taskSource.a;
        }

        tokenTask.b(new g.d.a.b.m.d_2<String>() {
            @Override
            public void a(g.d.a.b.m.i_2<String> task) {

                // An unsuccessful task logs its exception and stops, so no backend is contacted.
                if (!task.m()) {
                    AppLog.exception("FIREBASELOG", "Fetching FCM registration token failed",
                            task.h());
                    return;
                }

                final String token = task.i();

                AppLog.debug("FIREBASELOG", "getToken: token from FCM: " + token);

                // Tokens are registered only for a logged-in user. Otherwise the fetched token is
                // just logged.
                if (AppContext.instance.isLoggedIn()) {

                    AppLog.debug("FIREBASELOG",
                            "getToken: MAS token in DB : " + owner.controller.settings.pushToken);

                    // Case-insensitive comparison. A null stored token never matches, so it always
                    // triggers registration.
                    if (!token.equalsIgnoreCase(owner.controller.settings.pushToken)) {

                        AppLog.debug("FIREBASELOG", "setToken to MAS: " + token);

                        owner.controller.apiClient.registerMasToken(token, new JsonResponseCallback() {
                            @Override
                            public void onRequestError(RequestException ex, Object sentBody,
                                                       Notification.NotificationType requestType) {
                                AppLog.error("FIREBASELOG", "ERROR on set MAS Token: " + token);
                                // Only MAS errors go to the global error handler; SNS errors below
                                // are just logged.
                                AppContext.instance.handleRequestError(ex, requestType, null);
                            }

                            @Override
                            public void onResponseSuccess(Object rs,
                                                          Notification.NotificationType requestType) throws JSONException {
                                // The stored token is updated only after the server accepts it, so
                                // a failed call is retried on the next run.
                                owner.controller.settings.setPushToken(token);
                                AppLog.debug("FIREBASELOG", "MAS Token updated: " + rs.toString());
                            }
                        });
                    }

                    AppLog.debug("FIREBASELOG",
                            "getToken: SNS token in DB : " + owner.controller.settings.snsPushToken);

                    // SNS is checked independently of MAS, so one may be re-registered while the
                    // other is not.
                    if (!token.equalsIgnoreCase(owner.controller.settings.snsPushToken)) {

                        AppLog.debug("FIREBASELOG", "setToken to SNS " + token);

                        owner.controller.apiClient.registerSnsToken(token, new JsonResponseCallback() {

                            @Override
                            public void onRequestError(RequestException ex, Object sentBody,
                                                       Notification.NotificationType requestType) {
                                AppLog.error("FIREBASELOG", "ERROR on set SNS Token: " + token);
                            }

                            @Override
                            public void onResponseSuccess(Object rs,
                                                          Notification.NotificationType requestType) throws JSONException {
                                owner.controller.settings.setSnsPushToken(token);
                                AppLog.debug("FIREBASELOG", "SNS Token updated: " + rs.toString());
                            }
                        });
                    }
                }
            }
        });
    }
}
