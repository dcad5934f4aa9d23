/*
 * Shared lifecycle and reply routing for the login and profile screens. onCreate builds the
 * LoginManager and the screen's listener before initViews. onResume registers both with AppContext
 * and, when canProceed allows, checks the stored credentials again; onPause removes them, so
 * replies arrive only while the screen is resumed. Replies from either client reach
 * onLoginResponse, which picks a callback by notification type, and subclasses override the empty
 * callbacks they need. activationNick and activationPassword are state shared between
 * activateDevice and onLoginResponse, and they tell a nick+password login apart from a plain
 * credential check.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.AppSettings;
import app.chat.ContextEventListener;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.chat.UserAccount;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

/**
 * Base of the screens that log the device in or change the account (registration/login and the
 * own profile). It holds the AppContext, the pending ConnectionTask (the progress dialog of the
 * request in flight) and the loginManager, which sends the registration/login requests and routes
 * their replies to the callbacks below by request type:
 * <ul>
 * <li>NOTIFICATION_REG_IDENTIFY (POST /registration): {@link #onSmsRequestResult}</li>
 * <li>NOTIFICATION_REG_CONFIRM (POST /registration/{id}/confirm): {@link #onLoginWithTermsResult}</li>
 * <li>NOTIFICATION_REGISTRATION_THIRD_PART (POST /registration/{id}): {@link #onThirdPartTermsResult}</li>
 * <li>NOTIFICATION_GET_USER_INFO (GET /device/{id}): {@link #onThirdPartLoginResult} when it answers
 * the nick+password login (activateDevice), else {@link #onGetUserInfo}</li>
 * <li>NOTIFICATION_SET_NICK (POST /device/{id}/set, register/updateProfile): {@link #onRequestError}</li>
 * </ul>
 */
public abstract class BaseLoginActivity extends AppCompatActivity {

    /**
     * Taken from AppContext.instance in onCreate, so that singleton must exist before this screen
     * is created.
     */
    public AppContext appContext;
    public LoginManager loginManager;
    /**
     * Set by subclasses; cancelPendingTask cancels and clears it, including when the screen is
     * destroyed.
     */
    public ConnectionTask pendingTask;
    public ContextEventListener listener;
    /**
     * Holds the last alert shown by showAlert; each call replaces the reference.
     */
    public AlertDialog dialog;

    /** Sets the content view and wires the screen; called from onCreate. */
    public abstract void initViews();

    /** True when the screen does not check the stored credentials with the server on resume. */
    public abstract boolean shouldSkipLogin();

    /**
     * The third condition of canProceed: when it is false, onResume sends no credential check.
     */
    public abstract boolean hasSavedCredentials();

    /** The device has valid credentials: the screen goes on with the session. */
    public abstract void onLoginRequired();

    /**
     * Can be overridden so a subclass supplies its own listener; it is built once in onCreate and
     * registered on each resume.
     */
    public ContextEventListener createListener() {
        return new ContextEventListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LoginManager needs appContext.servicesController, so appContext is read first.
        // initViews runs last so a subclass can use both the manager and the listener while wiring
        // its views.
        appContext = AppContext.instance;
        loginManager = new LoginManager(this, appContext.servicesController);
        listener = createListener();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added on every resume and removed on every pause, so neither listener stays attached to
        // a paused screen.
        appContext.addListener(listener);
        appContext.addListener(loginManager);
        // The stored credentials are checked with the server (GET_USER_INFO -> onGetUserInfo).
        if (canProceed(true)) {
            // Sent on the registration client, whose reply reaches onLoginResponse through
            // LoginManager.onResponse; activationNick is null at this point unless an
            // activateDevice reply is still pending, and that decides which callback runs.
            loginManager.apiClient.registerDevice(appContext.getStoredUser(), appContext.getStoredPassword(), 0, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appContext.removeListener(listener);
        appContext.removeListener(loginManager);
    }

    @Override
    public void onDestroy() {
        // The task posts its timeout to the main looper; cancelling it here keeps that timeout
        // from firing for a destroyed screen.
        cancelPendingTask();
        super.onDestroy();
    }

    /** Whether the stored credentials are to be checked now. */
    public boolean canProceed(boolean isOnResume) {
        // isClosing is checked first, so a finishing or destroyed screen never sends the check.
        return !isClosing() && !shouldSkipLogin() && hasSavedCredentials();
    }

    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    public void cancelPendingTask() {
        if (pendingTask != null) {
            // cancel marks the task, removes its pending timeout and dismisses its dialog; the
            // field is then cleared, so a second call does nothing.
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    /** Drops the request in flight: its progress dialog and a login still waiting for its reply. */
    public void clearPendingState() {
        cancelPendingTask();
        // With these cleared, a late GET_USER_INFO reply goes to onGetUserInfo instead of
        // onThirdPartLoginResult.
        loginManager.activationNick = null;
        loginManager.activationPassword = null;
    }

    /**
     * Asks for the permissions through the Permission helper, with its settings button and the
     * app's texts (the same set-up as BaseActivity2's).
     */
    public void requestPermissions(PermissionListener listener, String... permissionNames) {
        Permission permission = new Permission(this);
        permission.setPermissionListener(listener).setPermissions(permissionNames).setGotoSettingButton(true).setDeniedMessage(getResources().getString(R.string.permission_denied)).setRationaleConfirmText(getResources().getString(R.string.permission_confirm_button_text)).setDeniedCloseButtonText(getResources().getString(R.string.permission_close_button_text)).setSettingMsgButton(getResources().getString(R.string.permission_setting_button_text)).setActivityClass(PermissionActivity.class);
        // check starts the request, and the results reach the given listener.
        permission.check();
    }

    /** A message dialog with an OK button; an empty title shows none. */
    public void showAlert(String title, String message) {
        // Alerts for a finishing or destroyed screen are dropped without notice.
        if (isClosing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        // The new dialog replaces the stored reference; a dialog already showing is not dismissed
        // here.
        dialog = builder.show();
    }

    /**
     * The failure of a login request: no network, a server failure, or credentials the server
     * refused (401/403, {field, cause} "wrong credentials", or device "not found").
     */
    public void showLoginError(RequestException exception) {
        // The checks run in order and the first match wins: network text, then HTTP status, then
        // the payload's error list, and otherwise the generic message. The host test is on the
        // text, lowercased for the second phrase.
        if (exception.message != null && (exception.message.contains("UnknownHostException")
                || exception.message.toLowerCase().contains("unable to resolve host"))) {
            showAlert("", getString(R.string.networkError));
            return;
        }
        // For example, 502 shows the server error, while codes under 500 other than 401 and 403 go
        // on to the payload.
        if (exception.code >= 500) {
            showAlert("", getString(R.string.dialog_server_error));
            return;
        }
        if (exception.code == 401 || exception.code == 403) {
            showAlert("", getString(R.string.dialog_invalid_third_part_user));
            return;
        }
        // The payload is parsed as a JSON array of {field, cause} objects; a payload that is not
        // an array throws JSONException, which is logged before falling through to the generic
        // alert.
        if (exception.payload != null) {
            try {
                JSONArray errors = new JSONArray(exception.payload.toString());
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    String cause = error.optString("cause");
                    // Both matches ignore case, and optString yields "" for a missing key, so an
                    // entry without a cause never matches.
                    if (cause.equalsIgnoreCase("wrong credentials")
                            || (error.optString("field").equalsIgnoreCase("device_id") && cause.equalsIgnoreCase("not found"))) {
                        showAlert("", getString(R.string.dialog_invalid_third_part_user));
                        return;
                    }
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        // Reached when no rule above matched, including when the payload is null or cannot be
        // parsed.
        showAlert("", getString(R.string.unknow_error_103));
    }

    /** Routes a reply of the REST client to the screen's callback for its request type. */
    public void onLoginResponse(Notification notification) {
        // Switching on a null enum would throw, so null notifications and null types are ignored
        // here.
        if (notification == null || notification.type == null) {
            return;
        }
        // The same exception goes to every callback; LoginManager.onResponse treats a null error
        // as success.
        RequestException exception = notification.error;
        switch (notification.type) {
            case NOTIFICATION_REG_IDENTIFY:
                onSmsRequestResult(notification, exception);
                break;
            case NOTIFICATION_REG_CONFIRM:
                onLoginWithTermsResult(notification.nick, notification.password, notification.deviceId, notification, exception);
                break;
            case NOTIFICATION_REGISTRATION_THIRD_PART:
                onThirdPartTermsResult(notification.nick, notification.password, notification.deviceId, notification, exception);
                break;
            case NOTIFICATION_GET_USER_INFO:
                // A pending activateDevice marks this reply as the nick+password login; otherwise
                // it answers the credential check sent on resume.
                if (loginManager.activationNick != null) {
                    String nick = notification.nick != null ? notification.nick : loginManager.activationNick;
                    String password = notification.password != null ? notification.password : loginManager.activationPassword;
                    // The nick stands in for the device id when the reply has none, since
                    // activateDevice asks for the device by that nick.
                    String deviceId = notification.deviceId != null ? notification.deviceId : loginManager.activationNick;
                    // Cleared before the callback, on success and on failure alike, so the next
                    // GET_USER_INFO, e.g. from a resume, goes to onGetUserInfo.
                    loginManager.activationNick = null;
                    loginManager.activationPassword = null;
                    onThirdPartLoginResult(nick, password, deviceId, notification, exception);
                } else {
                    // A body that is not a JSON object is replaced by an empty one, so each
                    // optional field below falls back to null or false.
                    JSONObject body = notification.body instanceof JSONObject ? (JSONObject) notification.body : new JSONObject();
                    onGetUserInfo(notification.nick, notification.avatarId, notification.email, notification.phone,
                            body.optString("inner_bubble_color", null), body.optString("border_bubble_color", null),
                            body.optString("gender", null), body.optBoolean("notify_after_call", false),
                            notification, exception);
                }
                break;
            case NOTIFICATION_SET_NICK:
                // Both success and failure of the profile update go to onRequestError; the
                // exception tells them apart.
                onRequestError(notification, exception);
                break;
            default:
                break;
        }
    }

    /** Reply to the code request by SMS or call (POST /registration). */
    public void onSmsRequestResult(Notification notif, RequestException exception) {
    }

    /** Reply to the code confirmation: the device's nick, password and id. */
    public void onLoginWithTermsResult(String nick, String password, String domain, Notification notif, RequestException exception) {
    }

    /** Reply to the third-party (provider id + password) registration. */
    public void onThirdPartTermsResult(String nick, String password, String domain, Notification notif, RequestException exception) {
    }

    /** Reply to the nick + password login (activateDevice). */
    public void onThirdPartLoginResult(String nick, String password, String domain, Notification notif, RequestException exception) {
    }

    /** A registration completed after the terms were accepted; no request in this tree answers it. */
    public void onTermsAcceptedRegister(String nick, String password, String domain, Notification notif, RequestException exception) {
    }

    /** Overridable hooks of the subclasses; no request in this tree answers them. */
    public void onSuccessResponse(String nick, String password, String domain, Notification notification, RequestException exception) {
    }

    /**
     * Takes the device id and the device password in the places where the other hooks take a
     * password and a domain.
     */
    public void onFailureResponse(String nick, String deviceId, String devicePassword, Notification notification, RequestException exception) {
    }

    /** Reply to POST /device/{id}/set (nick, name, password, profile). An empty body is a success. */
    public void onRequestError(Notification notification, RequestException exception) {
    }

    /** Reply to GET /device/{id}: the account data the server holds for this device. */
    public void onGetUserInfo(String nick, String profilePhoto, String email, String phoneNumber, String innerBubbleColor, String borderBubbleColor, String gender, boolean notifyAfterCall, Notification notification, RequestException exception) {
    }

    /**
     * Sends the registration and login requests and hears their replies for the screen: the
     * anonymous registration requests and the device checks go through apiClient (its replies come
     * back through {@link #onResponse}); the requests of a device that has credentials go through
     * api, the app's REST client, whose replies AppContext hands to its listeners, this one among
     * them while the screen is resumed.
     */
    public static class LoginManager extends ContextEventListener implements ApiClient.ApiCallback {

        public final BaseLoginActivity activity;
        public final ServicesController api;
        /**
         * Built in the constructor as a RegistrationClient that shares api's OkHttpClient.
         */
        public final RegistrationClient apiClient;

        /** Id of the phone registration waiting for its code (reply to POST /registration). */
        public String registrationId;

        /** The nick + password login waiting for its reply, null when none. */
        public String activationNick;
        /**
         * Set and cleared together with activationNick; only activationNick is tested to detect a
         * pending login.
         */
        public String activationPassword;

        public LoginManager(BaseLoginActivity activity, ServicesController api) {
            // Without a context the listener's other callbacks do nothing: the screen's own
            // listener (createListener) handles them.
            super();
            this.activity = activity;
            this.api = api;
            // AppContext.instance.settings must be set, because the client reads the app id,
            // version and server URL from it. This manager is both the client's callback and an
            // AppContext listener.
            this.apiClient = new RegistrationClient(activity.getApplicationContext(), this, AppContext.instance.settings, api.httpClient);
        }

        /**
         * Gives the account its nick, name, email and password (POST /device/{id}/set,
         * NOTIFICATION_SET_NICK). The device is the session's (its current nick names it when it
         * has no id), with the credentials given here.
         */
        public void register(String nick, String name, String email, String password, String deviceNick, String token) {
            UserAccount session = AppContext.instance.settings.session;
            // For example, with no session id and deviceNick "abc", the request names the device
            // "abc".
            String deviceId = session != null && session.deviceId != null && !session.deviceId.isEmpty() ? session.deviceId : deviceNick;
            // updateProfile keeps credentials the client already holds; these belong to this account.
            api.deviceId = null;
            api.password = null;
            // Zero and null fill two profile arguments; the reply arrives as NOTIFICATION_SET_NICK
            // through onMasRequestCompleted while the screen is resumed.
            api.updateProfile(nick, name, email, password, 0, null, deviceId, token);
        }

        /**
         * Logs the device in with a nick and its password: the device info is asked for with these
         * credentials (GET /device/{nick}, NOTIFICATION_GET_USER_INFO).
         */
        public void activateDevice(String nick, String password) {
            // Stored before sending so onLoginResponse can recognize the reply; both values stay
            // set until a GET_USER_INFO reply is routed or clearPendingState runs.
            activationNick = nick;
            activationPassword = password;
            // registerDevice keeps credentials the client already holds; this login brings its own.
            apiClient.deviceId = null;
            apiClient.password = null;
            apiClient.registerDevice(nick, password, 0, 0);
        }

        /** A reply of apiClient (on the main looper). */
        @Override
        public void onResponse(Notification notification) {
            // Only a successful REG_IDENTIFY reply updates registrationId; a failure keeps the
            // previous id.
            if (notification.type == Notification.NotificationType.NOTIFICATION_REG_IDENTIFY && notification.error == null) {
                if (notification.body instanceof JSONObject && ((JSONObject) notification.body).has("id")) {
                    registrationId = ((JSONObject) notification.body).optString("id");
                } else {
                    // When the body has no id, the notification's own id is used in its text form.
                    registrationId = String.valueOf(notification.id);
                }
            }
            // Every reply from apiClient is routed, and REG_IDENTIFY only after registrationId is
            // stored, so the screen can already read it.
            activity.onLoginResponse(notification);
        }

        /** apiClient refused a device request for lack of credentials. */
        @Override
        public void onCancelled() {
            // Only a log entry: nothing here cancels pendingTask or clears a pending login.
            AppLog.log("BaseLoginActivity", "onCancelled: no device credentials");
        }

        /** A reply of the app's REST client: only the profile update concerns the login screens. */
        @Override
        public void onMasRequestCompleted(Notification notification) {
            // This manager ignores every other type from the shared REST client.
            if (notification.type == Notification.NotificationType.NOTIFICATION_SET_NICK) {
                activity.onLoginResponse(notification);
            }
        }
    }

    /**
     * The client of the registration requests. They are sent before the device has credentials,
     * so its POSTs go out without X-Authorization (ServicesController.sendRequest drops requests
     * without credentials); the device checks (registerDevice) are ServicesController's.
     */
    public static class RegistrationClient extends ServicesController {

        public RegistrationClient(Context context, ApiCallback callback, AppSettings settings, OkHttpClient appHttpClient) {
            super(context, callback, settings.appNameId, settings.appVersion, settings.masUrl);
            // The requests share the app client's connections and its disk cache (one cache per
            // directory).
            httpClient = appHttpClient;
        }

        @Override
        public void sendRequest(String seq_number, String REQUEST, RequestBody body, Notification.NotificationType type, JsonResponseCallback listener_response) {
            // Every request skips the base class's sequenced path and goes out through
            // sendRequestWithoutSequence, with seq_number passed on unchanged.
            sendRequestWithoutSequence(seq_number, REQUEST, body, type, listener_response);
        }
    }
}
