/*
 * Runs the app's sign-in and sign-up screens inside one ViewAnimator. setState picks the visible
 * page by its RegistrationState code, remembers the page before it and updates sign-up analytics,
 * while the listeners wired in initViews move between pages. Each submit path checks its form,
 * disables it, replaces the pending ConnectionTask progress, and sends a request through
 * loginManager or its ApiClient. The matching callback cancels that task and either shows an error
 * or stores the credentials and continues to onLoginRequired, which opens the main activity or the
 * account completion page. Dial codes and phone length rules per country come from a JSON asset
 * loaded once in initViews, and ResendCountDownTimer with the resendActive flag throttles new SMS
 * requests.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import okhttp3.RequestBody;

import app.cache.SharedPageCache;
import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.chat.JsonResponseCallback;
import app.media.Notification;
import app.chat.RequestException;
import app.chat.AppSettings;
import app.chat.UserAccount;
import app.database.ChatDatabase;
import app.database.SessionManager;
import chat.fragment.DatePickerFragment;
import app.ui.listeners.DismissRegisterDialogListener;
import app.ui.listeners.DismissRegisterDialogCallListener;
import app.ui.listeners.InvalidNickRunnable;
import app.ui.listeners.InvitationCodeErrorRunnable;
import app.ui.listeners.NickDuplicateRunnable;
import app.ui.listeners.PhoneRegisterClickListener;
import app.ui.listeners.RegistrationCallback;
import app.ui.listeners.RegistrationDismissListener;
import app.ui.listeners.RegistrationLocationSettingsListener;
import app.ui.listeners.RegistrationProfileCallback;
import app.ui.listeners.RegistrationRetryClickListener;
import app.ui.listeners.UnknownErrorRunnable;
import app.media.AnalyticsTracker;
import app.media.AppLog;
import app.media.BaseLoginActivity;
import app.media.ConnectionTask;
import core.app.shared.base.SimpleTextWatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

/**
 * ConnectionTask.ConnectionCallback supplies onConnectionFailure for the progress tasks started
 * here, and DatePickerFragment.OnDateSelectedListener supplies onDateSelected for the birth date
 * picker added in initViews.
 */
public class MyRegistrationActivity extends BaseLoginActivity implements ConnectionTask.ConnectionCallback, DatePickerFragment.OnDateSelectedListener {
    /**
     * Zero does two jobs here: it is the index of the prompt entry in the gender spinner, and it
     * is the birth date value meaning that no date is chosen, which onDateSelected shows as empty
     * text.
     */
    public static final int DEFAULT_INT = 0;
    public SwitchCompat dataEconomySwitch;
    public TextView smsResendText;
    /**
     * Created in initViews so it is never null afterwards. It is replaced by a new timer each time
     * a code request succeeds or the server returns a backoff.
     */
    public ResendCountDownTimer resendTimer;
    /**
     * The single alert this activity keeps a handle to. The resend and retry paths dismiss it
     * before building a new one, and the exit dialog's buttons cancel it through this field.
     */
    public AlertDialog dialog;
    public Button phoneRegisterButton;
    public Button smsConfirmButton;
    public Button loginProjectButton;
    public Button tvLoginButton;
    public Button registerNextButton;
    public Button thirdPartLoginButton;
    public Button thirdPartSubmitButton;
    public ScrollView thirdPartScrollView;
    public TextView thirdPartSwitchToLoginText;
    public View thirdPartRootView;
    /**
     * Holds the raw digits while submitPhoneNumber checks them, then the "+DDI number" form that
     * is sent to the server and shown on the SMS confirm page.
     */
    public String phoneNumber;
    /**
     * The dial code parsed from the last submitted number. The resend dialog uses it to look up
     * whether a voice call may be offered.
     */
    public int countryCode;
    public SimpleTextWatcher ddiWatcher;
    /**
     * e164Codes and isoCodes are filled in step with countriesJson while the asset loads, so index
     * i of each list describes the same country. That is why an index from findCountryIndex can be
     * used directly with countriesJson.
     */
    public List<Integer> e164Codes;
    public List<String> isoCodes;
    /**
     * Maps a dial code to its digit limits and call option. Entries whose e164 is 0 or missing get
     * no rule, and submitPhoneNumber then falls back to 4 to 16 digits.
     */
    public Map<Integer, CountryPhoneRule> countryRules;
    public JSONArray countriesJson;
    public TextView nickErrorText;
    /**
     * Built in initViews and posted on nickHandler with a delay, so a burst of edits leads to a
     * single server check.
     */
    public Runnable nickCheckTask;
    public ViewAnimator viewAnimator;
    public TextWatcher nickWatcher;
    public EditText ddiInput;
    public EditText countryNameInput;
    public ProgressBar nickProgress;
    public EditText phoneInput;
    public EditText smsConfirmInput;
    public Runnable invitationCheckTask;
    public EditText projectUserInput;
    public TextView thirdPartNickErrorText;
    public EditText projectPasswordInput;
    public Runnable thirdPartNickCheckTask;
    public EditText tvUserInput;
    public TextWatcher thirdPartNickWatcher;
    public EditText tvPasswordInput;
    public EditText tvServerInput;
    public ProgressBar thirdPartNickProgress;
    public EditText nickInput;
    public EditText nameInput;
    public EditText passwordInput;
    /**
     * Written only by setState. previousState lets the back links on the LOGIN page return to
     * SMS_CONFIRM when that is where the user came from.
     */
    public RegistrationState currentState;
    public RegistrationState previousState;
    public EditText genderCustomInput;
    public EditText invitationInput;
    public EditText thirdPartLoginInput;
    public EditText thirdPartPasswordInput;
    public EditText thirdPartNickInput;
    public EditText thirdPartNameInput;
    public TextView invitationErrorText;
    public ProgressBar invitationProgress;
    public TextView birthDateText;
    public AppCompatSpinner genderSpinner;
    public SwitchCompat locationSwitch;
    public TextView phoneNumberLabel;
    /**
     * Read from a string resource in initViews. It is appended to the typed third-party nick both
     * for the availability check and for registration.
     */
    public String thirdPartSuffix = "";
    /**
     * Counts taps on the third-party root view and is never reset. From the tenth tap on, the
     * hidden switch-to-login link is enabled.
     */
    public int tapCount = 0;
    /**
     * Set in initViews when the default locale language is "pt". It makes the DDI watcher read the
     * "name_pt" field of a country instead of "name_en".
     */
    public boolean isPortuguese = false;
    /**
     * True while a sent code is still valid for confirmation. The phone page's send action and
     * button then return to SMS_CONFIRM instead of requesting another code, and the timer's
     * onFinish clears it.
     */
    public boolean resendActive = false;
    /**
     * Each Handler is created while the activity is being constructed, which happens on the main
     * thread, so its delayed checks run on the UI looper and may touch views.
     */
    public Handler nickHandler = new Handler();
    public Handler invitationHandler = new Handler();
    public Handler thirdPartNickHandler = new Handler();
    /**
     * The sign-up method that will be reported. setState sets it per page, and it is logged and
     * cleared when INVITATION_CODE is reached; goToMainActivity logs it only if it is still set,
     * which keeps one flow from being reported twice.
     */
    public AnalyticsTracker.LoginMethod pendingLoginType = null;
    /**
     * Becomes true once any account-creation page is shown. It is sent as the "newUser" flag of
     * the SIGN_UP event and reset in initViews.
     */
    public boolean newUser = false;
    /**
     * Only logs and checks that SharedPageCache exists. onDestroy unregisters it inside a catch,
     * so destruction does not fail when unregistering throws.
     */
    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug("Registration", "usbReceiver.onReceive()");
            Objects.requireNonNull(SharedPageCache.getInstance());
        }
    };
    /**
     * Cleared when request code 3 comes back in onActivityResult.
     */
    public boolean awaitingTerms = false;
    /**
     * Filled from the gender spinner when the profile page is submitted. Spinner position 0 leaves
     * the previous value, which starts as "", so the empty check then rejects the form.
     */
    public String gender = "";
    /**
     * Birth date in milliseconds as given by the date picker. 0 means no date is set, and the
     * profile submit refuses to continue while it is 0.
     */
    public long birthDate = 0;

    /**
     * Each code must equal the index of the matching child in the loginViewAnimator layout,
     * because setState passes it straight to setDisplayedChild. Adding or reordering pages means
     * keeping the enum and the layout in the same order.
     */
    public enum RegistrationState {
        PHONE_REGISTER(0),
        SMS_CONFIRM(1),
        CREATE_ACCOUNT(2),
        CREATE_PROFILE(3),
        INVITATION_CODE(4),
        LOGIN(5),
        TV_LOGIN(6),
        TV_MULTI_LOGIN(7),
        LOADING(8),
        THIRD_PART_REGISTER(9),
        CREATE_THIRD_PART_ACCOUNT(10);

        public int code;

        RegistrationState(int code) {
            this.code = code;
        }
    }

    /**
     * Digit limits and call option for one dial code. The zero defaults are overwritten at load
     * time with the asset's values, or with 4, 16 and true where a field is missing.
     */
    public class CountryPhoneRule
    {
        public int minDigits = 0;
        public int maxDigits = 0;
        public boolean enableCall = false;
    }

    /**
     * Sets nickErrorText from a string resource, colours it with the resolved colour resource and
     * makes it visible. The same text view shows both "available" and "taken" results, and only
     * the colour tells them apart.
     */
    public static void showNickHint(MyRegistrationActivity activity, int colorId, int textId) {
        activity.nickErrorText.setText(activity.getString(textId));
        activity.nickErrorText.setTextColor(AppContext.resolveColor(activity, colorId));
        activity.nickErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Persists the location-sharing choice from locationSwitch and resets lastLocationTime to 0.
     * When sharing is on but location is off on the device, it asks whether to open the settings;
     * when sharing is off, it broadcasts a zero position so any listener drops the last known
     * location.
     */
    public static void applyLocationSetting(MyRegistrationActivity activity) {
        boolean enableLocation = activity.locationSwitch.isChecked();
        AppSettings service = activity.appContext.settings;
        service.lastLocationTime = 0L;
        service.session.setIsSharingLocation(enableLocation, true);

        // Sharing is already stored above. This branch only decides whether to prompt for the
        // device's location settings.
        if (enableLocation) {
            if (!activity.appContext.isLocationEnabled()) {
                Log.v("Registration", "getLocation: NO LOCATION PROVIDER ENABLED");
                try {
                    // The dialog is kept in the shared dialog field, and it is shown only while
                    // the activity is not closing. Any RuntimeException from building or showing
                    // it is printed and dropped.
                    activity.dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.app_name)
                            .setMessage("Localiza\u00e7\u00e3o desabilitada, deseja habilitar?")
                            .setPositiveButton("Ok", new RegistrationLocationSettingsListener(activity))
                            .setNegativeButton("Cancelar", new RegistrationRetryClickListener(activity))
                            .create();
                    if (!activity.isClosing())
                        activity.dialog.show();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.v("Registration", "clearLocation");

            // Sent through LocalBroadcastManager, so only receivers in this app process get the
            // "SET_LOCATION" action, with 0 for both coordinates.
            Intent intent = new Intent("SET_LOCATION");
            intent.putExtra("EXTRA_LONGITUDE", 0d);
            intent.putExtra("EXTRA_LATITUDE", 0d);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Same pattern as showNickHint, for the invitation code field: string resource text, resolved
     * colour, then visible.
     */
    public static void showInvitationHint(MyRegistrationActivity activity, int colorId, int textId) {
        activity.invitationErrorText.setText(activity.getString(textId));
        activity.invitationErrorText.setTextColor(AppContext.resolveColor(activity, colorId));
        activity.invitationErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as showNickHint, for the third-party nick field.
     */
    public static void showThirdPartNickHint(MyRegistrationActivity activity, int colorId, int textId) {
        activity.thirdPartNickErrorText.setText(activity.getString(textId));
        activity.thirdPartNickErrorText.setTextColor(AppContext.resolveColor(activity, colorId));
        activity.thirdPartNickErrorText.setVisibility(View.VISIBLE);
    }

    // Shows the view only when the scroll view is scrolled to within marginDp of its bottom
    public static void updateScrollButtonVisibility(MyRegistrationActivity activity, ScrollView nameView, View cont, float marginDp) {
        if (activity.isClosing()) {
            return;
        }
        // A disabled view is always hidden. The third-party link stays disabled until the tenth
        // tap, so before that the scroll position has no effect.
        if (!cont.isEnabled())
        {
            cont.setVisibility(View.GONE);
            return;
        }
        // The distance to the bottom is worked out in pixels and divided by density to get dp. For
        // example, with density 2.0, a last-child bottom of 2000, scrollY 900 and a height of
        // 1060, the result is (2000 - 1960) / 2 = 20 dp, and 20 <= 24 makes the view visible.
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Uses the bottom edge of the scroll view's last child as the full content height. The
        // view is laid out only after onResume's delay, because before layout these sizes are 0.
        int totalHeight = nameView.getChildAt(nameView.getChildCount() - 1).getBottom();

        // The height of the box having the scroll bar.
        final int containerHeight = nameView.getHeight();

        float diff = (totalHeight - (nameView.getScrollY() + containerHeight)) / scale;
        Log.d("SCROLLLOG", "diff: " + diff + " - density: " + scale);
        // The view is hidden first and then shown only when the distance is within the margin, so
        // every call ends in one of the two states.
        cont.setVisibility(View.GONE);
        if (diff <= marginDp)
            cont.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the context state, then either shows the page that completes a third-party account
     * or leaves for the main activity. The credential callbacks, the multi-login rows and several
     * onActivityResult branches all end here.
     */
    @Override
    public void onLoginRequired() {
        appContext.loadState();
        if (appContext.needsThirdPartAccount()) {
            setState(RegistrationState.CREATE_THIRD_PART_ACCOUNT);
            return;
        }
        goToMainActivity();
    }

    /**
     * Handles the terms-accepted sign-up reply. With all three credentials present, it builds a
     * new session marked as guest, shows LOADING and starts services 500 ms later. A reply with
     * missing credentials gives a server-error toast, and a failed request goes to showLoginError.
     */
    @Override
    public void onTermsAcceptedRegister(final String nick, final String password, final String domain, Notification notif, RequestException exception) {
        cancelPendingTask();
        if (exception == null) {
            if (nick != null && password != null && domain != null) {
                // Must run before the delayed step: it reads the accepted terms version from the
                // database in place, then re-creates the database for the new session. The
                // runnable writes the version back so it carries over.
                final String termsVersion = saveTermsAndLogin(nick, password, domain);
                appContext.settings.session.setGuest(true, true);
                setState(RegistrationState.LOADING);
                // The delayed runnable runs on the main looper after the LOADING page is
                // displayed.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appContext.startServices();
                        ChatDatabase.instance.setStringSetting("accepted_terms_version", termsVersion);
                        onLoginRequired();
                    }
                }, 500);
            } else {
                if (!isClosing()) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            showLoginError(exception);
        }
    }

    /**
     * Handles the SMS confirmation reply. On success it starts the new session like the other
     * login callbacks, copies the server's name and guest flag, stops the resend timer and logs a
     * successful confirmation. On failure it reports an invalid code and logs a failed
     * confirmation.
     */
    @Override
    public void onLoginWithTermsResult(final String nick, final String password, final String domain, final Notification notif, RequestException exception) {
        cancelPendingTask();
        if (exception == null) {
            if (nick != null && password != null && domain != null) {
                final String termsVersion = saveTermsAndLogin(nick, password, domain);
                setState(RegistrationState.LOADING);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appContext.startServices();
                        ChatDatabase.instance.setStringSetting("accepted_terms_version", termsVersion);
                        // notif is read inside the delayed runnable, so this success path depends
                        // on the callback passing a non-null Notification.
                        String userName = notif.name;
                        if (userName != null && !userName.isEmpty())
                            appContext.settings.session.setUserName(userName, true);
                        appContext.settings.session.setGuest(notif.guest, true);
                        onLoginRequired();
                        resendTimer.cancel();
                        appContext.getAnalytics().logSmsConfirm(true);
                    }
                }, 500);
            } else {
                if (!isClosing()) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Every failure here is shown as an invalid code, whatever the exception holds. The
            // payload is not inspected as it is in other callbacks.
            showAlert("", getResources().getString(R.string.dialog_invalid_code));
            appContext.getAnalytics().logSmsConfirm(false);
        }
        // Runs straight away on every path, including success, before the delayed runnable has
        // switched the session.
        smsConfirmInput.setEnabled(true);
        smsConfirmButton.setEnabled(true);
    }

    /**
     * Handles the reply to a project, TV or third-party credential login and follows the same
     * success path as the other login callbacks. Errors go to showLoginError.
     */
    @Override
    public void onThirdPartLoginResult(final String nick, final String password, final String domain, final Notification notif, RequestException exception) {
        cancelPendingTask();
        if (exception == null) {
            if (nick != null && password != null && domain != null) {
                final String termsVersion = saveTermsAndLogin(nick, password, domain);
                setState(RegistrationState.LOADING);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appContext.startServices();
                        ChatDatabase.instance.setStringSetting("accepted_terms_version", termsVersion);
                        String userName = notif.name;
                        if (userName != null && !userName.isEmpty())
                            appContext.settings.session.setUserName(userName, true);
                        appContext.settings.session.setGuest(notif.guest, true);
                        onLoginRequired();
                    }
                }, 500);
            } else {
                if (!isClosing()) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            showLoginError(exception);
        }
        // Re-enables the project form and the TV form together, because this callback does not
        // know which of them sent the request.
        projectUserInput.setEnabled(true);
        projectPasswordInput.setEnabled(true);
        loginProjectButton.setEnabled(true);

        tvUserInput.setEnabled(true);
        tvPasswordInput.setEnabled(true);
        tvServerInput.setEnabled(true);
        tvLoginButton.setEnabled(true);
        dataEconomySwitch.setEnabled(true);
    }

    /**
     * Third-party terms reply. It follows the same success path and also copies the server's user
     * name into thirdPartNameInput, so the account completion page that onLoginRequired may open
     * already shows it.
     */
    @Override
    public void onThirdPartTermsResult(final String nick, final String password, final String domain, final Notification notif, RequestException exception) {
        cancelPendingTask();
        if (exception == null) {
            if (nick != null && password != null && domain != null) {
                final String termsVersion = saveTermsAndLogin(nick, password, domain);
                setState(RegistrationState.LOADING);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appContext.startServices();
                        ChatDatabase.instance.setStringSetting("accepted_terms_version", termsVersion);
                        String userName = notif.name;
                        if (userName != null && !userName.isEmpty())
                            appContext.settings.session.setUserName(userName, true);
                        appContext.settings.session.setGuest(notif.guest, true);
                        // A null name leaves the field as initViews filled it, while an empty name
                        // clears it. Only a non-empty name is stored in the session.
                        if (userName != null)
                            thirdPartNameInput.setText(userName);
                        onLoginRequired();
                        appContext.getAnalytics().logSmsConfirm(true);
                    }
                }, 500);
            } else {
                if (!isClosing()) {
                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            showLoginError(exception);
        }

        thirdPartLoginInput.setEnabled(true);
        thirdPartPasswordInput.setEnabled(true);
        thirdPartLoginButton.setEnabled(true);
    }

    /**
     * Makes a fresh active UserAccount from the server credentials and installs it as the session,
     * then re-creates the database. It returns the terms version read before the reset, so the
     * caller can write it into the new database once services have started.
     */
    public final String saveTermsAndLogin(String nick, String password, String domain) {
        String termsVersion = ChatDatabase.instance.getStringSetting("accepted_terms_version");
        /*Create new session*/
        UserAccount account = new UserAccount(nick, domain, password, "", "", false, true);
        appContext.settings.session = account;
        account.setActive(true, true);
        /*Reset the database*/
        if (ChatDatabase.instance != null)
            ChatDatabase.instance = null;
        // The static instance is cleared and init is called with the application context. The
        // login callbacks and multi-login clicks read ChatDatabase.instance right after this, so
        // init has to leave it set.
        ChatDatabase.init(AppContext.instance.context);
        return termsVersion;
    }

    /**
     * The only way pages change. It updates the analytics state first, then records the previous
     * page and shows the child whose index is value.code.
     */
    public final void setState(RegistrationState value)
    {
        /************************************** ANALYTICS ***********************************************/
        switch (value) {

            case PHONE_REGISTER:
            case THIRD_PART_REGISTER:
                // Both the phone page and the third-party page are reported as the PHONE sign-up
                // method.
                pendingLoginType = AnalyticsTracker.LoginMethod.PHONE;
                break;

            case CREATE_ACCOUNT:
            case CREATE_PROFILE:
            case CREATE_THIRD_PART_ACCOUNT:
                // Reaching any account-creation page marks the flow as a new user for the later
                // SIGN_UP event.
                newUser = true;
                break;

            // INVITATION_CODE is the last sign-up page. The event is logged here and the type
            // cleared, so the later goToMainActivity does not log it a second time.
            case INVITATION_CODE:
                if (pendingLoginType != null) {
                    AnalyticsTracker tracker = appContext.getAnalytics();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", pendingLoginType.label);
                    bundle.putBoolean("newUser", newUser);
                    tracker.logEvent(AnalyticsTracker.AnalyticsEvent.SIGN_UP, bundle);
                }
                pendingLoginType = null;
                break;

            case LOGIN:
            case TV_LOGIN:
            case TV_MULTI_LOGIN:
                // All credential-login pages report the LOGIN method. If one of them leads to the
                // main activity, goToMainActivity logs the event.
                pendingLoginType = AnalyticsTracker.LoginMethod.LOGIN;
                break;

            default:
                break;
        }
        /************************************************************************************************/

        previousState = currentState;
        currentState = value;
        // previousState is set to the outgoing page first, so the back links see where the user
        // came from. On the very first call it becomes null.
        viewAnimator.setDisplayedChild(value.code);
    }

    /**
     * Linear search of the dial codes loaded from the asset. It returns the first matching index,
     * or -1 when the code is unknown, for example 999. The Integer from the list is unboxed before
     * the comparison, so values are compared.
     */
    public final int findCountryIndex(int e164)
    {
        for (int i = 0; i < e164Codes.size(); i++)
        {
            if (e164Codes.get(i) == e164)
                return i;
        }
        return -1;
    }

    /**
     * Logs any sign-up that is still pending, passes an optional SIP channel from the launching
     * intent on to the app context, then opens MyMainActivity as the root of a new task and
     * finishes this activity.
     */
    public final void goToMainActivity() {
        /********************************* ANALYTICS ****************************************/
        if (pendingLoginType != null) {
            AnalyticsTracker tracker = appContext.getAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("type", pendingLoginType.label);
            bundle.putBoolean("newUser", newUser);
            tracker.logEvent(AnalyticsTracker.AnalyticsEvent.SIGN_UP, bundle);
        }
        /************************************************************************************/

        String sip_chanel = null;
        // The channel is read only when the intent carries "SINGLE_AUTH_EXTRA". The literal text
        // "null", in any case, is ignored as well as a real null.
        if (getIntent().hasExtra("SINGLE_AUTH_EXTRA"))
            sip_chanel = getIntent().getStringExtra("SIP_CHANNEL");

        if (sip_chanel != null && !sip_chanel.equalsIgnoreCase("null"))
            appContext.sipChannel = sip_chanel;

        // NEW_TASK together with CLEAR_TASK removes this activity and everything under it from the
        // back stack.
        Intent i = new Intent(this, MyMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Validates the project login form (at least 3 characters for user and password), locks the
     * form, shows a connection progress and calls activateDevice. The reply goes to the callbacks,
     * and onConnectionFailure re-enables the form while the LOGIN page is shown.
     */
    public void submitLoginProject() {
        String u2 = projectUserInput.getText().toString();
        String p2 = projectPasswordInput.getText().toString();

        if (u2.length() < 3) {
            showAlert("", getResources().getString(R.string.dialog_nick_short));
        } else if (p2.length() < 3) {
            showAlert("", getResources().getString(R.string.dialog_password_short));
        } else {
            projectUserInput.setEnabled(false);
            projectPasswordInput.setEnabled(false);
            loginProjectButton.setEnabled(false);

            // cancelPendingTask comes before the new task is stored, so at most one progress task
            // is kept in pendingTask.
            final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
            cancelPendingTask();
            pendingTask = ConnectionTask.create(this, this, savedStep, 60000);
            ConnectionTask.start(pendingTask, this);
            loginManager.activateDevice(u2, p2);

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(projectUserInput.getWindowToken(), 0);
        }
    }

    /**
     * Sends the third-party id and password as JSON to "/registration/" followed by the app id
     * string resource. Empty fields are rejected before the form is locked. A JSONException is
     * only printed, which leaves the form disabled.
     */
    public void submitThirdPartLogin() {
        String u2 = thirdPartLoginInput.getText().toString();
        String p2 = thirdPartPasswordInput.getText().toString();

        if (u2.length() < 1) {
            showAlert("", getResources().getString(R.string.dialog_invalid_third_part_user));
        } else if (p2.length() < 1) {
            showAlert("", getResources().getString(R.string.dialog_password_short));
        } else {
            thirdPartLoginInput.setEnabled(false);
            thirdPartPasswordInput.setEnabled(false);
            thirdPartLoginButton.setEnabled(false);

            final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
            cancelPendingTask();
            pendingTask = ConnectionTask.create(this, this, savedStep, 60000);
            ConnectionTask.start(pendingTask, this);
            String id = getString(R.string.app_name_id);
            ApiClient apiClient = loginManager.apiClient;
            // The path depends on app_name_id, so each build flavour's resource chooses the
            // registration endpoint.
            String path = "/registration/" + id;
            JSONObject registerInfo = new JSONObject();
            try {
                registerInfo.put("id", u2);
                registerInfo.put("password", p2);
                apiClient.sendRequest(null, path, RequestBody.create(ApiClient.jsonMediaType(), registerInfo.toString()), Notification.NotificationType.NOTIFICATION_REGISTRATION_THIRD_PART, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(projectUserInput.getWindowToken(), 0);
        }
    }

    /**
     * Validates user, password and server (at least 3 characters each), locks the form, sets a
     * user-defined server from the "host[:port]" text and then activates the device the same way
     * as the project login.
     */
    public void submitTvLogin() {
        String u2 = tvUserInput.getText().toString();
        String p2 = tvPasswordInput.getText().toString();
        String b2 = tvServerInput.getText().toString();

        if (u2.length() < 3) {
            showAlert("", getResources().getString(R.string.dialog_nick_short));
        } else if (p2.length() < 3) {
            showAlert("", getResources().getString(R.string.dialog_password_short));
        } else if (b2.length() < 3) {
            showAlert("", getResources().getString(R.string.dialog_server_short));
        } else {
            tvUserInput.setEnabled(false);
            tvPasswordInput.setEnabled(false);
            tvServerInput.setEnabled(false);
            tvLoginButton.setEnabled(false);
            dataEconomySwitch.setEnabled(false);

            // The satellite optimisation setting is written as false before the server is set.
            appContext.settings.setOptimizeForSat(false);
            String host = null;
            // "host:port" is split at the first colon. Without a port, 0 is passed. A non-numeric
            // port is rejected with an alert.
            String[] parts = b2.split(":");
            host = parts[0];
            int port = 0;
            if (parts.length > 1) {
                try {
                    port = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    showAlert("", getResources().getString(R.string.dialog_server_short));
                    tvUserInput.setEnabled(true);
                    tvPasswordInput.setEnabled(true);
                    tvServerInput.setEnabled(true);
                    tvLoginButton.setEnabled(true);
                    dataEconomySwitch.setEnabled(true);
                    return;
                }
            }

            // The server is changed before activateDevice runs, so the activation request goes to
            // the host the user typed.
            appContext.setServer(host, port, AppContext.ServerType.USER_DEFINED);

            final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
            cancelPendingTask();
            pendingTask = ConnectionTask.create(this, this, savedStep, 60000);
            ConnectionTask.start(pendingTask, this);
            loginManager.activateDevice(u2, p2);

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(projectUserInput.getWindowToken(), 0);
        }
    }

    /**
     * Walks a server error array and handles each entry that has both "field" and "cause". A lost
     * device or wrong credentials clear the session credentials and restart the app, which stops
     * the loop. Nick and token errors are reported on the UI thread. Any parse or other exception
     * shows the unknown-error runnable.
     */
    public final void handleServerErrors(JSONArray ja)
    {
        try
        {
            for (int i = 0; i < ja.length(); i++)
            {
                JSONObject jo = ja.getJSONObject(i);

                if (jo.has("field") && jo.has("cause"))
                {
                    // The device check ignores case, while the causes that follow are compared
                    // exactly.
                    if (jo.getString("field").equalsIgnoreCase("device_id") && jo.getString("cause").equalsIgnoreCase("not found"))
                    {
                        appContext.settings.session.clearCredentials();
                        appContext.restartApp(this);
                        finish();
                        return;
                    }
                    // Any field with the cause "wrong credentials" leads to a full reset, not only
                    // a credentials field.
                    if (jo.getString("cause").equals("wrong credentials"))
                    {
                        appContext.settings.session.clearCredentials();
                        appContext.restartApp(this);
                        finish();
                        return;
                    }
                    // Nick entries are not exclusive. One entry can trigger this and the token
                    // check below, and several entries each give their own message.
                    if (jo.getString("field").equals("nick"))
                    {
                        if (jo.getString("cause").equals("duplicate"))
                            runOnUiThread(new NickDuplicateRunnable(this));
                        else if (jo.getString("cause").equals("invalid"))
                            runOnUiThread(new InvalidNickRunnable(this));
                        else
                            showAlert("", getString(R.string.unknow_error_101));
                    }
                    if (jo.getString("field").equals("token") && jo.getString("cause").equals("expired"))
                        runOnUiThread(new InvitationCodeErrorRunnable(this));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new UnknownErrorRunnable(this));
        }
    }

    /**
     * Cleans and checks the dial code and phone number, formats the number, locks the phone form
     * and asks the server to send a code by SMS or by voice call when sendCall is true. The result
     * arrives in onSmsRequestResult.
     */
    public void submitPhoneNumber(boolean sendCall)
    {
        String ddiStr = ddiInput.getText().toString();
        phoneNumber = phoneInput.getText().toString();

        // Everything except digits and square brackets is removed. For example, "(011) 98765-4321"
        // becomes "011987654321".
        phoneNumber = phoneNumber.replaceAll("[^0-9\\[\\]]", "");
        ddiStr = ddiStr.replaceAll("[^0-9\\[\\]]", "");

        // One leading zero is removed from the dial code, so "055" is accepted as "55". The length
        // check then needs 1 to 3 digits.
        if (ddiStr.length() > 0 && ddiStr.charAt(0) == '0')
            ddiStr = ddiStr.substring(1);

        if (ddiStr.length() < 1 || ddiStr.length() > 3)
        {
            showAlert("", getResources().getString(R.string.dialog_invalid_phone_ddi));
            return;
        }

        try
        {
            // A dial code not in the asset is refused. If parsing throws, the exception is
            // swallowed and this check does not take place.
            int index = findCountryIndex(Integer.parseInt(ddiStr));
            if (index < 0)
            {
                showAlert("", getResources().getString(R.string.dialog_invalid_phone_ddi));
                return;
            }
        }
        catch (Exception e)
        {
        }

        if (phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0')
            phoneNumber = phoneNumber.substring(1);

        // These limits apply when the dial code has no rule, for example when its asset entry
        // lacked an e164 value.
        int minLenNum = 4;
        int maxLenNum = 16;

        try
        {
            int ddiInt = Integer.parseInt(ddiStr);
            if (countryRules.containsKey(ddiInt))
            {
                minLenNum = countryRules.get(ddiInt).minDigits;
                maxLenNum = countryRules.get(ddiInt).maxDigits;
            }
        }
        catch (Exception e)
        {
        }

        if (phoneNumber.length() < minLenNum || phoneNumber.length() > maxLenNum)
        {
            showAlert("", getResources().getString(R.string.dialog_invalid_phone));
            return;
        }

        ////////////////////////////////////////////////////////
        {
            phoneRegisterButton.setEnabled(false);
            phoneInput.setEnabled(false);

            // The number is formatted as "+DDI " followed by the number. The substring split puts
            // nothing between the parts, so "11987654321" with DDI 55 gives "+55 11987654321".
            phoneNumber = String.format("+%s %s%s", ddiStr, phoneNumber.substring(0, 2), phoneNumber.substring(2));
            countryCode = Integer.parseInt(ddiStr);

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);

            final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
            cancelPendingTask();
            pendingTask = ConnectionTask.create(this, this, savedStep, 60000);
            ConnectionTask.start(pendingTask, this);

            // The choice of channel is sent as "provider_type" and also logged as the SMS_REQUEST
            // event type.
            String type;
            if (sendCall) {
                type = "call";
            } else {
                type = "sms";
            }
            ApiClient apiClient = loginManager.apiClient;
            JSONObject registerInfo = new JSONObject();
            try {
                registerInfo.put("phone", phoneNumber);
                registerInfo.put("provider_type", type);
                apiClient.sendRequest(null, "/registration", RequestBody.create(ApiClient.jsonMediaType(), registerInfo.toString()), Notification.NotificationType.NOTIFICATION_REG_IDENTIFY, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AnalyticsTracker tracker = appContext.getAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("type", type);
            tracker.logEvent(AnalyticsTracker.AnalyticsEvent.SMS_REQUEST, bundle);
        }
        ////////////////////////////////////////////////////////
    }

    /**
     * Accepts a 4 or 5 character code, locks the confirm form and posts it to
     * "/registration/<registrationId>/confirm". The reply is handled in onLoginWithTermsResult,
     * which unlocks the form again.
     */
    public void submitSmsCode() {
        String code = smsConfirmInput.getText().toString();

        if (code.length() < 4 || code.length() > 5) {
            showAlert("", getResources().getString(R.string.dialog_invalid_sms));
            return;
        }

        smsConfirmInput.setEnabled(false);
        smsConfirmButton.setEnabled(false);

        ////////////////////////////////////////////////////////
        {
            final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
            cancelPendingTask();
            pendingTask = ConnectionTask.create(this, this, savedStep, 60000);
            ConnectionTask.start(pendingTask, this);
            ApiClient apiClient = loginManager.apiClient;
            // registrationId comes from loginManager, which is expected to have stored it from the
            // earlier code request. With %s, a null id becomes the text "null".
            String path = String.format("/registration/%s/confirm", loginManager.registrationId);
            JSONObject confirmInfo = new JSONObject();
            try {
                confirmInfo.put("code", code);
                apiClient.sendRequest(null, path, RequestBody.create(ApiClient.jsonMediaType(), confirmInfo.toString()), Notification.NotificationType.NOTIFICATION_REG_CONFIRM, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(smsConfirmInput.getWindowToken(), 0);
        }
        ////////////////////////////////////////////////////////
    }

    /**
     * Rebuilds the saved-accounts list from scratch: the rows are cleared, then one row is added
     * for each complete account. An account passed in is put first, and tapping a row makes that
     * account the session and continues the login.
     */
    public final void refreshMultiLoginList(UserAccount createdAcc)
    {
        LinearLayout createAccModuleLayout = (LinearLayout) findViewById(R.id.multi_login_container);
        createAccModuleLayout.removeAllViews();

        List<UserAccount> allAccs = SessionManager.instance.getAccounts();
        // The account is inserted into the list returned by getAccounts, so that list must accept
        // changes.
        if (createdAcc != null)
            allAccs.add(0, createdAcc);

        for (final UserAccount account : allAccs) {
            // Incomplete accounts get no row. onBackPressed and initViews use the same isComplete
            // test to decide whether this list page is useful.
            if (account.isComplete()) {
                View view = getLayoutInflater().inflate(R.layout.person_list_row, null);

                TextView textView = (TextView) view.findViewById(R.id.listText);
                TextView subTextView = (TextView) view.findViewById(R.id.listSubText);

                // A row shows the user name with the device nick under it, or just the device nick
                // when there is no name.
                if (account.userName != null && !account.userName.isEmpty()) {
                    textView.setText(account.userName);
                    subTextView.setText(account.deviceNick);
                    subTextView.setVisibility(View.VISIBLE);
                } else {
                    textView.setText(account.deviceNick);
                }

                AppImageView accIcon = (AppImageView) view.findViewById(R.id.listIcon);
                accIcon.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(account.deviceNick)));

                // Same session switch as saveTermsAndLogin, minus the terms copy: activate,
                // install as session, re-create the database, start services, then
                // onLoginRequired.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        account.setActive(true, true);
                        AppContext context = appContext;
                        context.settings.session = account;
                        if (ChatDatabase.instance != null)
                            ChatDatabase.instance = null;
                        ChatDatabase.init(context.context);
                        appContext.startServices();
                        onLoginRequired();
                    }
                });

                createAccModuleLayout.addView(view);
            }
        }
    }

    /*****************************************************/
    @Override
    public void onSmsRequestResult(Notification notif, RequestException exception) {
        // Handles the reply to a code request. Success opens SMS_CONFIRM with a 60 second
        // countdown. Errors go back to PHONE_REGISTER, except that a backoff entry opens
        // SMS_CONFIRM with a countdown of the server's value. The phone form is unlocked on every
        // path.
        cancelPendingTask();
        if (exception == null) {
            // Set before the page change, so the phone button now returns to the confirm page
            // until the countdown ends.
            resendActive = true;
            setState(RegistrationState.SMS_CONFIRM);
            resendTimer = new ResendCountDownTimer(60000, 1000);
            phoneNumberLabel.setText(phoneNumber);
            resendTimer.start();

        } else {
            // The match ignores case. A DNS failure gives the network message instead of the
            // server message.
            if (exception.message != null && !exception.message.isEmpty() && exception.message.toLowerCase().contains("Unable to resolve host".toLowerCase())) {
                if (!isClosing()) {
                    Toast.makeText(this, R.string.networkError, Toast.LENGTH_LONG).show();
                }
                setState(RegistrationState.PHONE_REGISTER);
            } else {
                Object object = exception.payload;
                if (object != null) {
                    String errorMessage = object.toString();
                    Log.e("ERRORLOG", errorMessage);
                    // Any payload that comes with a 5xx code is reported as a server error and is
                    // not parsed.
                    if (exception.code >= 500) {
                        if (!isClosing()) {
                            Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                        setState(RegistrationState.PHONE_REGISTER);
                    } else try {
                        // A payload that is not a JSON array ends in the catch below, which only
                        // returns to the phone page.
                        JSONArray ja = new JSONArray(errorMessage);
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            // The backoff value is passed to CountDownTimer as milliseconds.
                            // resendActive makes the phone page return here until it runs out.
                            if (jo.has("field") && jo.getString("field").equalsIgnoreCase("backoff")) {
                                long backoff = jo.getLong("value");
                                resendActive = true;
                                setState(RegistrationState.SMS_CONFIRM);
                                // The earlier timer in the field is replaced without being
                                // cancelled here. When several entries arrive, each one runs in
                                // order and the last setState decides the page.
                                resendTimer = new ResendCountDownTimer(backoff, 1000);
                                resendTimer.start();
                            } else if (jo.has("field") && jo.getString("field").equalsIgnoreCase("phone")) {
                                if (jo.has("cause") && jo.getString("cause").equalsIgnoreCase("invalid"))
                                    showAlert("", getResources().getString(R.string.dialog_invalid_phone));
                                else if (jo.has("cause") && jo.getString("cause").equalsIgnoreCase("opted out")) {
                                    showAlert("", getResources().getString(R.string.sms_country_restriction));
                                } else {
                                    if (!isClosing()) {
                                        Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                setState(RegistrationState.PHONE_REGISTER);
                            } else {
                                if (!isClosing()) {
                                    Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                                }
                                setState(RegistrationState.PHONE_REGISTER);
                            }
                        }

                        // An empty array has no entry to act on, so it is treated as a server
                        // error.
                        if (ja.length() == 0) {
                            if (!isClosing()) {
                                Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                            setState(RegistrationState.PHONE_REGISTER);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setState(RegistrationState.PHONE_REGISTER);
                    }

                } else {
                    if (!isClosing()) {
                        Toast.makeText(this, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                    setState(RegistrationState.PHONE_REGISTER);
                }
            }

        }
        // This runs even after a backoff has moved to SMS_CONFIRM, so the phone form is usable
        // again whenever the user returns to it.
        phoneInput.setEnabled(true);
        phoneRegisterButton.setEnabled(true);
    }

    /**************************************************************/

    @Override
    public boolean shouldSkipLogin()
    {
        return true;
    }

    /**
     * Accepts a date from the picker. A date after the present is refused with an alert and leaves
     * birthDate unchanged. 0 clears the text, and any other value is shown in the default locale's
     * long date format.
     */
    @Override
    public void onDateSelected(long date) {
        // The alert is posted with runOnUiThread because this callback may not come on the main
        // thread.
        if (date > Calendar.getInstance().getTimeInMillis()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("", getResources().getString(R.string.negative_birth_date_message));
                }
            });
            return;
        }
        birthDate = date;
        if (date == DEFAULT_INT) {
            birthDateText.setText("");
        } else {
            String sel = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
            birthDateText.setText(sel);
        }
    }

    /**
     * Handles the user info reply. A non-empty nick means the profile exists: it is stored with
     * the optional avatar, email and phone, then the main activity opens. Without a nick, the
     * suggested nick is put into nickInput and the account completion page opens.
     */
    @Override
    public void onGetUserInfo(String nick, String profilePhoto, String email, String phoneNumber, String innerBubbleColor, String borderBubbleColor, String gender, boolean notifyAfterCall, Notification notif, RequestException exception) {
        cancelPendingTask();
        if (exception == null) {

            if (nick != null && !nick.isEmpty()) {
                appContext.settings.session.setUserName(nick, true);
                appContext.settings.session.setGuest(notif.guest, true);
                if (profilePhoto != null) {
                    appContext.settings.session.setUserAvatarId(profilePhoto, true);
                }
                if (email != null) {
                    appContext.settings.session.setUserEmail(email, true);
                }
                if (phoneNumber != null) {
                    // Stored without the plus sign, so "+5511987654321" becomes "5511987654321".
                    if (phoneNumber.startsWith("+")) {
                        phoneNumber = phoneNumber.substring(1);
                    }
                    appContext.settings.session.setPhoneNumber(phoneNumber, true);
                }
                goToMainActivity();
            } else {
                String suggestedNick = appContext.getSuggestedNick();
                if (suggestedNick != null && !suggestedNick.isEmpty()) {
                    // The watcher is removed before setText so that filling in the suggestion does
                    // not start an availability check. The field is then locked so the nick cannot
                    // be edited.
                    nickInput.removeTextChangedListener(nickWatcher);
                    nickInput.setEnabled(false);
                    nickInput.setActivated(false);
                    nickInput.setFocusable(false);
                    nickInput.setText(suggestedNick);
                    nameInput.requestFocus();
                }
                setState(RegistrationState.CREATE_THIRD_PART_ACCOUNT);
            }
        } else {
            try {
                // handleServerErrors may restart the app and finish. A null or non-array payload
                // ends in the catch and is only printed, and the retry dialog is built anyway.
                JSONArray ja = new JSONArray(exception.payload.toString());
                handleServerErrors(ja);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The previous tracked dialog is dismissed so only the retry dialog stays on screen.
            if (dialog != null)
                dialog.dismiss();
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.app_name))
                    .setMessage(getResources().getString(R.string.dialog_server_error))
                    .setNegativeButton(
                            "Tentar novamente",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int which) {
                                    dialogInterface.cancel();
                                    final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
                                    cancelPendingTask();
                                    pendingTask = ConnectionTask.create(MyRegistrationActivity.this, MyRegistrationActivity.this, savedStep, 60000);
                                    ConnectionTask.start(pendingTask, MyRegistrationActivity.this);
                                    // The retry registers the device again with the stored user
                                    // and password, and with zeros for the two numeric arguments,
                                    // under a new progress task.
                                    loginManager.apiClient.registerDevice(appContext.getStoredUser(), appContext.getStoredPassword(), 0, 0);
                                }
                            });
            if (!isClosing()) {
                dialog = builder.show();
            }
        }
    }

    /**
     * Adds an authentication-failure alert to the base ContextEventListener behaviour.
     */
    @Override
    public ContextEventListener createListener() {
        return new ContextEventListener(this) {
            @Override
            public void onAuthenticationFailed() {
                showAlert(getString(R.string.app_name), "Falha na autentica\u00e7\u00e3o");
            }
        };
    }

    /**
     * Called when a progress task gives up. It does nothing while the activity is closing. When an
     * error is to be shown, it toasts and re-enables the forms of the page that sent the request.
     */
    @Override
    public void onConnectionFailure(final ConnectionTask task, boolean showError)
    {
        if (isClosing()) {
            return;
        }
        // Only the pages with a lockable form are handled. Other pages, such as the account
        // creation pages, only get the toast.
        if (showError)
        {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
            // Re-enable the login forms of the current screen
            if (currentState == RegistrationState.LOGIN)
            {
                projectUserInput.setEnabled(true);
                projectPasswordInput.setEnabled(true);
                loginProjectButton.setEnabled(true);
            }
            else if (currentState == RegistrationState.TV_LOGIN)
            {
                tvUserInput.setEnabled(true);
                tvPasswordInput.setEnabled(true);
                tvServerInput.setEnabled(true);
                tvLoginButton.setEnabled(true);
                dataEconomySwitch.setEnabled(true);
            }
            else if (currentState == RegistrationState.PHONE_REGISTER)
            {
                phoneInput.setEnabled(true);
                phoneRegisterButton.setEnabled(true);
            }
            else if (currentState == RegistrationState.SMS_CONFIRM)
            {
                smsConfirmInput.setEnabled(true);
                smsConfirmButton.setEnabled(true);
            }
            else if (currentState == RegistrationState.THIRD_PART_REGISTER)
            {
                thirdPartLoginInput.setEnabled(true);
                thirdPartPasswordInput.setEnabled(true);
                thirdPartLoginButton.setEnabled(true);
            }
        }
    }

    /**
     * A null exception, or the JSON "end of input" message that an empty body produces, counts as
     * a successful login. The nick, guest flag and name are then copied from notif, which must be
     * non-null on that path.
     */
    @Override
    public void onRequestError(Notification notif, RequestException exception) {
        cancelPendingTask();

        // An empty response body is treated as a successful login
        if (exception != null && (exception.message == null || !exception.message.equals("org.json.JSONException: End of input at character 0 of "))) {
            // Host failures are checked first, so they never go through the payload parser.
            if (exception.message != null && exception.message.contains("UnknownHostException")) {
                showAlert("", getString(R.string.networkError));
                return;
            }

            // A payload is passed to handleServerErrors and nothing more is shown here. Without a
            // payload, the generic 103 error is shown.
            if (exception.payload != null) {
                try {
                    JSONArray ja = new JSONArray(exception.payload.toString());
                    handleServerErrors(ja);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            showAlert("", getString(R.string.unknow_error_103));
            return;
        }

        appContext.settings.session.setDeviceNick(notif.nick, true);
        appContext.settings.session.setGuest(notif.guest, true);
        appContext.settings.session.setUserName(notif.name, true);

        onLoginRequired();
    }

    /**
     * Request 1 returns from the country list, request 2 from a screen after which login just
     * continues, and request 3 from the terms screen. Result 999 from the terms screen ends the
     * whole process.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int code = data.getIntExtra("code", 0);
            String name = data.getStringExtra("name");
            data.getStringExtra("iso");

            // A code of 0 means no country was chosen, so the fields stay as they were.
            if (code == 0)
                return;

            // The watcher is detached while the code is set, so it cannot overwrite the country
            // name that is returned. It is attached again for later edits.
            ddiInput.removeTextChangedListener(ddiWatcher);
            ddiInput.setText(String.valueOf(code));
            ddiInput.addTextChangedListener(ddiWatcher);

            countryNameInput.setText(name);
        } else if (requestCode == 2) {
            // Any result code from request 2 continues the login.
            onLoginRequired();
        } else if (requestCode == 3) {
            // On the terms result, OK goes to the main activity, 999 exits, and any other result
            // continues only when credentials are saved.
            awaitingTerms = false;
            if (resultCode == RESULT_OK) {
                if (AppContext.debugEnabled) Log.d("http", "onAcceptedTerms: ");
                goToMainActivity();
            } else if (resultCode == 999) {
                finish();
                System.exit(0);
            } else {
                if (hasSavedCredentials())
                    onLoginRequired();
            }
        }
    }

    /**
     * Back is ignored on the account creation, invitation and third-party pages. From TV_LOGIN it
     * goes to the saved-accounts list only if a complete account exists. Other pages go to that
     * list. On the list itself, it asks whether to exit.
     */
    @Override
    public void onBackPressed() {
        if (currentState == RegistrationState.CREATE_ACCOUNT ||
                currentState == RegistrationState.CREATE_THIRD_PART_ACCOUNT ||
                currentState == RegistrationState.CREATE_PROFILE ||
                currentState == RegistrationState.INVITATION_CODE ||
                currentState == RegistrationState.THIRD_PART_REGISTER) {
            return;
        }
        // With no complete account, back on TV_LOGIN does nothing, because the list would be
        // empty.
        if (currentState == RegistrationState.TV_LOGIN) {
            List<UserAccount> allAccs = SessionManager.instance.getAccounts();
            boolean hasPreviousAcc = false;
            for (UserAccount account : allAccs) {
                if (account.isComplete()) {
                    hasPreviousAcc = true;
                    break;
                }
            }
            if (hasPreviousAcc) {
                setState(RegistrationState.TV_MULTI_LOGIN);
            }
        } else if (currentState != RegistrationState.TV_MULTI_LOGIN) {
            // This goes to the list even when no complete account exists, so the list page can
            // appear empty.
            setState(RegistrationState.TV_MULTI_LOGIN);
        } else {
            // The pending state is cleared before the exit question is asked.
            clearPendingState();

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage("Deseja encerrar?")
                    .setNegativeButton("Cancelar",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int which) {
                                    dialog.cancel();
                                }
                            }).setPositiveButton("Sim, encerrar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.cancel();
                            Intent returnIntent = new Intent();
                            // Result 999 tells the activity that started this one that the user
                            // chose to quit, matching the 999 check in onActivityResult.
                            setResult(999, returnIntent);
                            finish();
                        }
                    }).create();

            if (!isClosing())
                dialog.show();
        }
    }

    /**
     * If credentials are already saved, the login continues straight away after the base setup.
     * Then it checks that SharedPageCache exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasSavedCredentials())
        {
            onLoginRequired();
        }

        // Objects.requireNonNull throws NullPointerException if getInstance returns null, so
        // creation fails early.
        Objects.requireNonNull(SharedPageCache.getInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, and the empty catch lets
        // destruction finish.
        try {
            unregisterReceiver(usbReceiver);
        } catch (Exception e) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // The link's visibility is checked again 300 ms after resuming, because the sizes that
        // updateScrollButtonVisibility reads are 0 before layout.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateScrollButtonVisibility(MyRegistrationActivity.this, thirdPartScrollView, thirdPartSwitchToLoginText, 24.0F);
            }
        }, 300);
    }

    /**
     * Credentials count as saved exactly when the app context does not need a login.
     */
    @Override
    public boolean hasSavedCredentials() {
        return !appContext.needsLogin();
    }

    /**
     * When the base allows continuing, a "checking registration" progress task is started and
     * replaces any earlier one.
     */
    @Override
    public boolean canProceed(boolean isOnResume) {
        boolean onResume = super.canProceed(isOnResume);
        if (onResume) {
            final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_CHECKING_REGISTRATION;
            cancelPendingTask();
            pendingTask = ConnectionTask.create(this, this, savedStep, 60000);
            ConnectionTask.start(pendingTask, this);
        }
        return onResume;
    }

    /**
     * Builds every page and listener. The order matters: the start page is chosen first, the
     * country table is loaded before the DDI watcher can use it, and ResendCountDownTimer exists
     * before any callback calls cancel on it. The saved-accounts list is filled near the end.
     */
    @Override
    public void initViews() {
        setContentView(R.layout.activity_registration);

        viewAnimator = (ViewAnimator) findViewById(R.id.loginViewAnimator);

        // newUser is reset before the first setState, so a recreated activity starts its sign-up
        // analytics fresh.
        newUser = false;
        boolean hasCompleteAccount = false;
        for (UserAccount account : SessionManager.instance.getAccounts()) {
            if (account.isComplete()) {
                hasCompleteAccount = true;
                break;
            }
        }
        // Devices that already have a complete account start on the saved-accounts list, and
        // others on the TV login form.
        if (hasCompleteAccount) {
            setState(RegistrationState.TV_MULTI_LOGIN);
        } else {
            setState(RegistrationState.TV_LOGIN);
        }

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt"))
            isPortuguese = true;

        // All three tables are made fresh, so they start empty even if the asset cannot be read.
        e164Codes = new ArrayList<>();
        isoCodes = new ArrayList<>();
        countryRules = new TreeMap<Integer, CountryPhoneRule>();

        {
            String json = null;
            try {
                // For this asset stream, available() is used as the full file size and the bytes
                // are read in one call. An IOException leaves json null and the tables empty.
                InputStream is = getAssets().open("phone_code.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                json = new String(buffer, "UTF-8");
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (json != null) {
                try
                {
                    countriesJson = new JSONArray(json);

                    // A missing "e164" or "iso3" makes getInt or getString throw. The catch then
                    // ends the loop and keeps the countries read so far.
                    for (int i = 0; i < countriesJson.length(); i++)
                    {
                        JSONObject jo = countriesJson.getJSONObject(i);
                        e164Codes.add(jo.getInt("e164"));
                        isoCodes.add(jo.getString("iso3"));

                        CountryPhoneRule rule = new CountryPhoneRule();
                        // Missing fields default to 16 maximum digits, 4 minimum digits and calls
                        // allowed.
                        rule.maxDigits = jo.optInt("max_digits", 16);
                        rule.minDigits = jo.optInt("min_digits", 4);
                        rule.enableCall = jo.optBoolean("enable_call", true);

                        // optInt falls back to 0, and a zero code gets no rule, so lookups for it
                        // use the defaults in submitPhoneNumber.
                        int e164 = jo.optInt("e164", 0);
                        if (e164 != 0)
                            countryRules.put(e164, rule);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ImageButton btnCountries = (ImageButton) findViewById(R.id.btn_select_country);
        btnCountries.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Request code 1 is matched in onActivityResult, which fills in the dial
                        // code and country name.
                        Intent intent = new Intent(MyRegistrationActivity.this, MyCountryListActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });

        countryNameInput = (EditText) findViewById(R.id.phoneCountrySelector);

        ddiInput = (EditText) findViewById(R.id.phoneDDIInput);
        // The DDI field is disabled, so the country picker and the locale default below are the
        // usual ways it is set. Text set by code still fires ddiWatcher.
        ddiInput.setEnabled(false);
        ddiWatcher = new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable) {

                Log.d("Registration", "afterTextChanged: " + editable.toString());

                // Clearing the dial code clears the country name too.
                if (editable.length() <= 0)
                {
                    countryNameInput.setText("");
                    return;
                }
                // The digit filter and the 3-character limit keep this text to at most three
                // digits, so parseInt gets a small number.
                int index = findCountryIndex(Integer.parseInt(editable.toString()));

                if (index >= 0)
                {
                    try
                    {
                        JSONObject jo = countriesJson.getJSONObject(index);
                        // The country name comes from countriesJson at the same index as the code,
                        // in Portuguese or English according to isPortuguese.
                        String lang = isPortuguese ? "pt" : "en";
                        countryNameInput.setText(jo.getString("name_" + lang));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    countryNameInput.setText(getResources().getText(R.string.dialog_invalid_ddi));
                }
            }
        };
        ddiInput.addTextChangedListener(ddiWatcher);
        // If any character in the inserted text is not a digit, the whole insertion is dropped.
        // Returning null keeps input that is all digits.
        InputFilter filter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                for (int i = start; i < end; i++)
                    if (!Character.isDigit(source.charAt(i)))
                        return "";
                return null;
            }
        };

        // getISO3Country can throw MissingResourceException for some locales, and the empty catch
        // just skips the default. A Brazilian locale sets the DDI to 55, which fires the watcher
        // and fills in the country name.
        try
        {
            Locale locale = getResources().getConfiguration().locale;

            if (locale.getISO3Country() != null)
            {
                if (locale.getISO3Country().equalsIgnoreCase("BRA"))
                    ddiInput.setText("55");
            }
        }
        catch (Exception e)
        {
        }

        // The filters are set after the default "55", so they only act on later changes.
        ddiInput.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(3)});

        phoneInput = (EditText) findViewById(R.id.phoneRegisterInput);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean fis = false;
                // While a code is still valid, sending from the keyboard returns to the confirm
                // page instead of asking for a new code.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (resendActive) {
                        setState(RegistrationState.SMS_CONFIRM);
                    } else
                        submitPhoneNumber(false);
                    fis = true;
                }
                return fis;
            }
        });

        phoneRegisterButton = (Button) findViewById(R.id.phoneRegisterBtn);
        phoneRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resendActive) {
                    setState(RegistrationState.SMS_CONFIRM);
                } else
                    submitPhoneNumber(false);
            }
        });

        TextView switchProjectBtn = (TextView) findViewById(R.id.loginSwitchProjectTxt);
        switchProjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the project login page. Its back link returns here only if this page was
                // SMS_CONFIRM.
                setState(RegistrationState.LOGIN);
            }
        });
        smsConfirmInput = (EditText) findViewById(R.id.smsConfirmInput);
        smsConfirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    submitSmsCode();
                    return true;
                }
                return false;
            }
        });

        // The resend link is clickable only after the timer finishes. It offers SMS, voice call or
        // editing the number.
        smsResendText = (TextView) findViewById(R.id.smsConfirmResentTxt);
        smsResendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Registration", "Try again");

                // An earlier tracked dialog is dismissed, so two dialogs cannot stack.
                if (dialog != null)
                    dialog.dismiss();

                AlertDialog.Builder builder2 = new AlertDialog.Builder(MyRegistrationActivity.this);
                View dialogView = getLayoutInflater().inflate(R.layout.fragment_resend_code, null);

                Button sms = (Button) dialogView.findViewById(R.id.btn_sms);
                Button call = (Button) dialogView.findViewById(R.id.btn_call);
                Button edit = (Button) dialogView.findViewById(R.id.btn_edit_number);

                // The call button follows the enableCall rule of the submitted dial code. With no
                // rule, it keeps the visibility set in the layout.
                if (countryRules.containsKey(countryCode)) {
                    if (countryRules.get(countryCode).enableCall)
                        call.setVisibility(View.VISIBLE);
                    else
                        call.setVisibility(View.GONE);
                }

                sms.setOnClickListener(new DismissRegisterDialogListener(MyRegistrationActivity.this));
                call.setOnClickListener(new DismissRegisterDialogCallListener(MyRegistrationActivity.this));
                edit.setOnClickListener(new PhoneRegisterClickListener(MyRegistrationActivity.this));

                builder2.setView(dialogView);
                builder2.setNegativeButton("Fechar", new RegistrationDismissListener(MyRegistrationActivity.this));

                if (!isClosing())
                    dialog = builder2.show();
            }
        });

        // Created here so resendTimer is not null before the first code request. It is not started
        // until a request succeeds.
        resendTimer = new ResendCountDownTimer(60000, 1000);

        smsConfirmButton = (Button) findViewById(R.id.smsConfirmBtn);
        smsConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSmsCode();
            }
        });
        phoneNumberLabel = (TextView) findViewById(R.id.label_phone_number);

        TextView switchProjectBtn2 = (TextView) findViewById(R.id.loginSwitchProjectTxt2);
        switchProjectBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(RegistrationState.LOGIN);
            }
        });

        nickInput = (EditText) findViewById(R.id.registerNick);
        nameInput = (EditText) findViewById(R.id.registerName);
        passwordInput = (EditText) findViewById(R.id.registerPassword);
        registerNextButton = (Button) findViewById(R.id.registerNext);
        nickErrorText = (TextView) findViewById(R.id.error_profile_nickname);
        nickProgress = (ProgressBar) findViewById(R.id.progress_profile_nickname);
        // Nicks start with a letter or '_' and contain only letters, digits and '_'
        InputFilter filter2 = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                for (int i = start; i < end; i++)
                {
                    char c = source.charAt(i);

                    // The first-character test runs only when text is inserted at position 0 from
                    // the start of the source. For example, "9" typed into an empty field is
                    // refused, while "a9" is kept.
                    if (dstart == 0 && i == 0 && !Character.isLetter(c) && c != '_') {
                        return "";
                    }

                    if (Character.isLetterOrDigit(c) || c == '_')
                        continue;

                    return "";
                }

                return null;
            }
        };
        // Nicks are limited to 24 characters after filtering.
        nickInput.setFilters(new InputFilter[]{filter2, new InputFilter.LengthFilter(24)});
        nickCheckTask = new Runnable() {

            @Override
            public void run() {

                // A 404 from verifyNick means no such nick exists, so it is shown as available. A
                // successful reply means it is taken. Both results update views on the UI thread.
                appContext.servicesController.verifyNick(nickInput.getText().toString(), new JsonResponseCallback() {
                    @Override
                    public void onRequestError(final RequestException requestException, Object object, Notification.NotificationType notificationType) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestException != null && requestException.code == 404)
                                    showNickHint(MyRegistrationActivity.this, R.color.nick_hint_success, R.string.nick_hint_available);
                                nickProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onResponseSuccess(Object object, Notification.NotificationType notificationType) throws JSONException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNickHint(MyRegistrationActivity.this, R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                nickProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };
        // Debounces availability checks. With 5 or more characters, any earlier check is removed
        // and a new one is posted 1000 ms later, so typing "alice" and then "alicex" within a
        // second checks only "alicex". 1 to 4 characters show "too short", and an empty field
        // hides everything.
        nickWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() >= 5)
                {
                    // hides the old result
                    nickErrorText.setVisibility(View.GONE);

                    // displays the little spinning wheel
                    nickProgress.setVisibility(View.VISIBLE);

                    // checks the nick availability after a short delay
                    nickHandler.removeCallbacks(nickCheckTask);
                    nickHandler.postDelayed(nickCheckTask, 1000);

                    nickErrorText.setVisibility(View.GONE);
                }
                else if (s.length() == 0)
                {
                    // there's no text
                    nickHandler.removeCallbacks(nickCheckTask);
                    nickErrorText.setVisibility(View.GONE);
                    nickProgress.setVisibility(View.GONE);
                }
                else
                {
                    // the nick is too short
                    nickHandler.removeCallbacks(nickCheckTask);
                    showNickHint(MyRegistrationActivity.this, R.color.nick_hint_error, R.string.nick_hint_too_short);
                    nickProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        };
        nickInput.addTextChangedListener(nickWatcher);

        registerNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = nickInput.getText().toString();
                String name = nameInput.getText().toString();
                String password = passwordInput.getText().toString();

                // The name and nick rules come from appContext. Only the password length, at least
                // 4, is checked here.
                if (!appContext.isValidNick(nick)) {
                    showAlert(getResources().getString(R.string.invalid_nick),
                            getResources().getString(R.string.invalid_nick_message));
                } else if (!appContext.isValidName(name)) {
                    showAlert(getResources().getString(R.string.invalid_name),
                            getResources().getString(R.string.invalid_name_message));
                } else if (password.length() < 4) {
                    showAlert("",
                            getString(R.string.invalid_password_message));
                } else {
                    final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
                    cancelPendingTask();
                    pendingTask = ConnectionTask.create(MyRegistrationActivity.this, MyRegistrationActivity.this, savedStep, 60000);
                    ConnectionTask.start(pendingTask, MyRegistrationActivity.this);
                    UserAccount session = appContext.settings.session;
                    // The current session's device nick and password go along with the new account
                    // details. The null argument is passed as it is.
                    loginManager.register(nick, name, null, password, session.deviceNick, session.devicePassword);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                }
            }
        });

        birthDateText = (TextView) findViewById(R.id.txt_profile_birth_date);
        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isClosing()) {
                        // The picker gets the current birthDate as its starting value, the current
                        // year minus 12 as the upper year bound and 1900 as the lower one.
                        int maxYear = Calendar.getInstance().get(Calendar.YEAR) - 12;
                        // An existing back stack entry is popped first, so repeated taps leave
                        // only one picker.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                            getSupportFragmentManager().popBackStack();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.root, DatePickerFragment.newInstance(birthDate, maxYear, 1900, getResources().getString(R.string.birth_date)));
                        transaction.addToBackStack("datee_picker_fragment");
                        // commitAllowingStateLoss lets the transaction go ahead even after state
                        // has been saved, and the picker is then simply lost on restore.
                        transaction.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Indexes 1, 2 and 3 must stay in this order, because the profile submit maps positions 1
        // and 2 to "M" and "F" and position 3 to the custom text.
        ArrayList<String> spinnerDropDownItems = new ArrayList<String>();
        spinnerDropDownItems.add(DEFAULT_INT, getString(R.string.select));
        spinnerDropDownItems.add(1, getString(R.string.male));
        spinnerDropDownItems.add(2, getString(R.string.female));
        spinnerDropDownItems.add(3, getString(R.string.custom));

        genderSpinner = (AppCompatSpinner) findViewById(R.id.spinner_profile_gender);
        genderCustomInput = (EditText) findViewById(R.id.txt_profile_gender);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner_item, spinnerDropDownItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (genderSpinner != null) {
            genderSpinner.setAdapter(adapter);
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only "custom" shows the free-text field and focuses it. The other positions
                    // hide it.
                    switch (position)
                    {
                        case 0: genderCustomInput.setVisibility(View.GONE); break;
                        case 3: genderCustomInput.setVisibility(View.VISIBLE);
                                genderCustomInput.requestFocus(); break;
                        case 1:
                        case 2: genderCustomInput.setVisibility(View.GONE); break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        locationSwitch = (SwitchCompat) findViewById(R.id.btn_switch_location);
        if (locationSwitch != null) {
            locationSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked is read after the click has toggled the switch, so only a switch
                    // that was turned off calls applyLocationSetting, which takes its
                    // location-clearing branch.
                    if (!locationSwitch.isChecked())
                        applyLocationSetting(MyRegistrationActivity.this);
                }
            });
        }

        Button registerNext2 = (Button) findViewById(R.id.registerNext2);
        registerNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gender string is built from the spinner position. Position 0 changes
                // nothing, and the empty-gender alert below catches that.
                if (genderSpinner.getSelectedItemPosition() == 1) {
                    gender = "M";
                } else if (genderSpinner.getSelectedItemPosition() == 2) {
                    gender = "F";
                } else if (genderSpinner.getSelectedItemPosition() == 3) {
                    gender = genderCustomInput.getText().toString();
                }

                // Birth date is checked before gender, so a form with both missing shows only the
                // birth date alert.
                if (birthDate == 0) {
                    showAlert("", getString(R.string.invalid_birth_date_message));
                } else if (gender == null || gender.isEmpty()) {
                    showAlert("", getString(R.string.invalid_gender_message));
                } else {
                    try {
                        JSONObject registerInfo = new JSONObject();
                        registerInfo.put("birth", birthDate);
                        registerInfo.put("gender", gender);

                        final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
                        cancelPendingTask();
                        pendingTask = ConnectionTask.create(MyRegistrationActivity.this, MyRegistrationActivity.this, savedStep, 60000);
                        ConnectionTask.start(pendingTask, MyRegistrationActivity.this);
                        UserAccount session = appContext.settings.session;
                        // Birth in milliseconds and gender are sent as one JSON profile update
                        // with the device credentials. RegistrationCallback receives the reply.
                        appContext.servicesController.updateProfileJson(registerInfo.toString(), session.deviceNick, session.devicePassword, new RegistrationCallback(MyRegistrationActivity.this));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        TextView inviteMessage = (TextView) findViewById(R.id.invitation_code_message);
        // The colour is formatted as eight hex digits of ARGB, and the first two (alpha) are
        // dropped. For example, 0xFF1E88E5 becomes "ff1e88e5", then "#1e88e5", which replaces
        // "#COLOR#" in the HTML message.
        String colorHtml = getString(R.string.registration_extra_life_html_msg).replaceAll("#COLOR#", "#" + (String.format("%x", AppContext.resolveColor(this, R.color.mainColor)).substring(2)));
        Log.d("REGISTRATIONLOG", colorHtml);
        inviteMessage.setText(Html.fromHtml(colorHtml));
        invitationInput = (EditText) findViewById(R.id.txt_invitation_code);
        findViewById(R.id.invitation_code_view);
        invitationErrorText = (TextView) findViewById(R.id.error_profile_invitation);
        invitationProgress = (ProgressBar) findViewById(R.id.progress_profile_invitation);

        invitationCheckTask = new Runnable() {

            @Override
            public void run() {

                // The invitation text goes to the same verifyNick call, with the meanings
                // reversed: a 404 says the inviter is unknown, and success says it exists.
                appContext.servicesController.verifyNick(invitationInput.getText().toString(), new JsonResponseCallback() {
                    @Override
                    public void onRequestError(final RequestException requestException, Object object, Notification.NotificationType notificationType) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestException != null && requestException.code == 404)
                                    showInvitationHint(MyRegistrationActivity.this, R.color.nick_hint_error, R.string.invitation_hint_unavailable);
                                invitationProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onResponseSuccess(Object object, Notification.NotificationType notificationType) throws JSONException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInvitationHint(MyRegistrationActivity.this, R.color.nick_hint_success, R.string.invitation_hint_available);
                                invitationProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };
        invitationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same debounce as the nick field, but any non-empty text is checked, 1000 ms
                // after the last change.
                if (s.length() >= 1)
                {
                    // hides the old result
                    invitationErrorText.setVisibility(View.GONE);

                    // displays the little spinning wheel
                    invitationProgress.setVisibility(View.VISIBLE);

                    // checks the inviter after a short delay
                    invitationHandler.removeCallbacks(invitationCheckTask);
                    invitationHandler.postDelayed(invitationCheckTask, 1000);

                    invitationErrorText.setVisibility(View.GONE);
                }
                else
                {
                    // there's no text
                    invitationHandler.removeCallbacks(invitationCheckTask);
                    invitationErrorText.setVisibility(View.GONE);
                    invitationProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        Button finish = (Button) findViewById(R.id.registerFinish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inviteUserWithoutAcc = invitationInput.getText().toString();

                try {
                    JSONObject registerInfo = new JSONObject();
                    // The inviter is sent even when empty. RegistrationProfileCallback handles the
                    // profile update that follows.
                    registerInfo.put("inviter", inviteUserWithoutAcc);

                    final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
                    cancelPendingTask();
                    pendingTask = ConnectionTask.create(MyRegistrationActivity.this, MyRegistrationActivity.this, savedStep, 60000);
                    ConnectionTask.start(pendingTask, MyRegistrationActivity.this);
                    UserAccount session = appContext.settings.session;
                    appContext.servicesController.updateProfileJson(registerInfo.toString(), session.deviceNick, session.devicePassword, new RegistrationProfileCallback(MyRegistrationActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //NonStandardThirdPart

        thirdPartSwitchToLoginText = (TextView) findViewById(R.id.thirdPartSwitchToLogin);
        thirdPartSwitchToLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link acts only on the third-party page, because its scroll listener can make
                // it visible while other pages are shown.
                if (currentState != RegistrationState.THIRD_PART_REGISTER) {
                    return;
                }
                setState(RegistrationState.LOGIN);
            }
        });
        // The credentials-login link starts disabled and hidden. updateScrollButtonVisibility
        // keeps a disabled view hidden until the tap counter enables it.
        thirdPartSwitchToLoginText.setEnabled(false);
        thirdPartSwitchToLoginText.setVisibility(View.GONE);

        // Ten taps on the root view unlock the switch to the credentials login
        thirdPartRootView = findViewById(R.id.third_part_root_view);
        thirdPartRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the tenth tap on, each tap enables the link and checks its visibility
                // again. The link then appears only when the page is scrolled near the bottom.
                tapCount = tapCount + 1;
                if (tapCount >= 10) {
                    thirdPartSwitchToLoginText.setEnabled(true);
                    updateScrollButtonVisibility(MyRegistrationActivity.this, thirdPartScrollView, thirdPartSwitchToLoginText, 24.0F);
                }
            }
        });

        thirdPartLoginInput = (EditText) findViewById(R.id.thirdPartLoginInput);
        thirdPartPasswordInput = (EditText) findViewById(R.id.thirdParLloginPassword);
        thirdPartPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    submitThirdPartLogin();
                    return true;
                }
                return false;
            }
        });
        thirdPartLoginButton = (Button) findViewById(R.id.thirdPartLoginSubmit);
        thirdPartLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitThirdPartLogin();
            }
        });

        thirdPartNickInput = (EditText) findViewById(R.id.registerNickThirdPart);
        thirdPartNameInput = (EditText) findViewById(R.id.registerNameThirdPart);
        thirdPartSubmitButton = (Button) findViewById(R.id.registerSubmitThirdPart);
        thirdPartScrollView = (ScrollView) findViewById(R.id.thirdPartRegistrationScrollView);
        thirdPartScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateScrollButtonVisibility(MyRegistrationActivity.this, thirdPartScrollView, thirdPartSwitchToLoginText, 24.0F);
            }
        });

        thirdPartNickErrorText = (TextView) findViewById(R.id.error_profile_nickname_third_part);
        thirdPartNickProgress = (ProgressBar) findViewById(R.id.progress_profile_nickname_third_part);
        InputFilter filterThirdNick = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                for (int i = start; i < end; i++)
                {
                    char c = source.charAt(i);

                    // Same character rules as the main nick filter. They apply to the part typed
                    // before the suffix.
                    if (dstart == 0 && i == 0 && !Character.isLetter(c) && c != '_') {
                        return "";
                    }

                    if (Character.isLetterOrDigit(c) || c == '_')
                        continue;

                    return "";
                }

                return null;
            }
        };
        // 21 characters plus the suffix that is appended on checks and registration.
        thirdPartNickInput.setFilters(new InputFilter[]{filterThirdNick, new InputFilter.LengthFilter(21)});
        // The suffix is read after the filter is set, and before the check task or submit button
        // can use it.
        thirdPartSuffix = getString(R.string.nick_third_part_suffix);
        thirdPartNickCheckTask = new Runnable() {

            @Override
            public void run() {

                // The suffix is appended here too, so availability is checked for the same full
                // nick that registration will send.
                appContext.servicesController.verifyNick(thirdPartNickInput.getText().toString().concat(thirdPartSuffix), new JsonResponseCallback() {
                    @Override
                    public void onRequestError(final RequestException requestException, Object object, Notification.NotificationType notificationType) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestException != null && requestException.code == 404)
                                    showThirdPartNickHint(MyRegistrationActivity.this, R.color.nick_hint_success, R.string.nick_hint_available);
                                thirdPartNickProgress.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onResponseSuccess(Object object, Notification.NotificationType notificationType) throws JSONException {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showThirdPartNickHint(MyRegistrationActivity.this, R.color.nick_hint_error, R.string.nick_hint_unavailable);
                                thirdPartNickProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        };
        thirdPartNickWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() >= 5)
                {
                    // hides the old result
                    thirdPartNickErrorText.setVisibility(View.GONE);

                    // displays the little spinning wheel
                    thirdPartNickProgress.setVisibility(View.VISIBLE);

                    // checks the nick availability after a short delay
                    thirdPartNickHandler.removeCallbacks(thirdPartNickCheckTask);
                    thirdPartNickHandler.postDelayed(thirdPartNickCheckTask, 1000);

                    thirdPartNickErrorText.setVisibility(View.GONE);
                }
                else if (s.length() == 0)
                {
                    // there's no text
                    thirdPartNickHandler.removeCallbacks(thirdPartNickCheckTask);
                    thirdPartNickErrorText.setVisibility(View.GONE);
                    thirdPartNickProgress.setVisibility(View.GONE);
                }
                else
                {
                    // the nick is too short
                    thirdPartNickHandler.removeCallbacks(thirdPartNickCheckTask);
                    showThirdPartNickHint(MyRegistrationActivity.this, R.color.nick_hint_error, R.string.nick_hint_too_short);
                    thirdPartNickProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        };
        thirdPartNickInput.addTextChangedListener(thirdPartNickWatcher);

        // The name field is filled from the session user name. The catch covers a session or
        // settings that is not set yet, and a null name leaves the field empty.
        String name = "";
        try {
            name = appContext.settings.session.userName;
        } catch (Exception e) {
        }
        if (name != null)
            thirdPartNameInput.setText(name);
        thirdPartSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = thirdPartNickInput.getText().toString();
                String name = thirdPartNameInput.getText().toString();

                if (!appContext.isValidNick(nick)) {
                    showAlert(getResources().getString(R.string.invalid_nick),
                            getResources().getString(R.string.invalid_nick_message));
                } else if (!appContext.isValidName(name)) {
                    showAlert(getResources().getString(R.string.invalid_name),
                            getResources().getString(R.string.invalid_name_message));
                } else {
                    final ConnectionTask.ConnectionStep savedStep = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
                    cancelPendingTask();
                    pendingTask = ConnectionTask.create(MyRegistrationActivity.this, MyRegistrationActivity.this, savedStep, 60000);
                    ConnectionTask.start(pendingTask, MyRegistrationActivity.this);
                    UserAccount session = appContext.settings.session;
                    // The third-party account is registered with the nick plus suffix and the
                    // device password as its own password. No password field is shown for this
                    // flow.
                    loginManager.register(nick.concat(thirdPartSuffix), name, null, session.devicePassword, session.deviceNick, session.devicePassword);
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                }
            }
        });

        TextView btnThirdPartForgotRa = (TextView) findViewById(R.id.btn_third_part_forgot_ra);
        TextView btnThirdPartForgotPwd = (TextView) findViewById(R.id.btn_third_part_forgot_pwd);
        TextView instruction = (TextView) findViewById(R.id.third_part_login_instruction);
        try {
            instruction.setText(Html.fromHtml(getString(R.string.third_part_login_instruction)));
            instruction.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
        }

        // An empty label hides the link, so a flavour without the feature shows no dead link.
        if (btnThirdPartForgotPwd.getText().toString().isEmpty()) {
            btnThirdPartForgotPwd.setVisibility(View.GONE);
        }
        if (btnThirdPartForgotRa.getText().toString().isEmpty()) {
            btnThirdPartForgotRa.setVisibility(View.GONE);
        }

        btnThirdPartForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.url_third_part_forgot_password);
                // An empty URL resource makes the click do nothing. Otherwise the link opens in an
                // app chosen through the system chooser.
                if (url.isEmpty())
                    return;
                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Abrir com ..."));
            }
        });

        btnThirdPartForgotRa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.url_third_part_forgot_user);

                if (url.isEmpty())
                    return;
                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Abrir com ..."));
            }
        });

        /**********************************************************************************************/

        tvUserInput = (EditText) findViewById(R.id.loginTvUser);
        tvPasswordInput = (EditText) findViewById(R.id.loginTvPassword);
        tvServerInput = (EditText) findViewById(R.id.loginTvServer);
        dataEconomySwitch = (SwitchCompat) findViewById(R.id.switch_data_economy);
        tvLoginButton = (Button) findViewById(R.id.loginTvSubmit);

        // Limits the TV login user name to 30 characters.
        tvUserInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        // Server address: host name characters and an optional ':port'
        InputFilter filter3 = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                for (int i = start; i < end; i++)
                {
                    char c = source.charAt(i);

                    // Allows letters, digits, '_', '-', '.' and ':', enough for a host name with
                    // an optional port. If any other character is in the insertion, all of it is
                    // dropped.
                    boolean isValid = Character.isLetterOrDigit(c)
                            || c == '_'
                            || c == '-'
                            || c == '.'
                            || c == ':'
                            ;

                    if (isValid)
                        continue;

                    return "";
                }

                return null;
            }
        };
        tvServerInput.setFilters(new InputFilter[]{filter3});
        tvServerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitTvLogin();
                    return true;
                }
                return false;
            }
        });
        // setSelected, not setChecked, is used to mirror the stored flag, and a missing setting
        // counts as false.
        Boolean optimizeForSat = ChatDatabase.instance.getBoolSetting("optimize_for_sat_key");
        if (optimizeForSat != null) {
            dataEconomySwitch.setSelected(optimizeForSat);
        } else {
            dataEconomySwitch.setSelected(false);
        }

        String savedServer = ChatDatabase.instance.getStringSetting("sip_server");
        Integer irmPort;
        irmPort = ChatDatabase.instance.getIntSetting("irm_server_port_key");
        // Shows the saved server with ":port" added when the stored port is non-zero, so "srv"
        // with 5060 shows "srv:5060". With no saved server, the server host from the settings is
        // shown.
        if (savedServer != null)
            tvServerInput.setText(String.format("%s%s", savedServer, irmPort != null && irmPort != 0 ? ":" + irmPort : ""));
        else
            tvServerInput.setText(appContext.settings.serverHost);
        tvLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTvLogin();
            }
        });

        // add a new account
        ImageButton addLogin = (ImageButton) findViewById(R.id.multi_login_add);
        addLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(RegistrationState.TV_LOGIN);
            }
        });
        // Fills the saved-accounts page with only stored accounts. No newly created account is
        // passed here.
        refreshMultiLoginList(null);

        /**********************************************************************************************/
        TextView txtSwitchBackPhone = (TextView) findViewById(R.id.loginSwitchPhoneRegistrationTxt);
        txtSwitchBackPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back link works only on the LOGIN page. It returns to SMS_CONFIRM when that
                // was the previous page, and otherwise to the third-party page.
                if (currentState != RegistrationState.LOGIN)
                    return;

                if (previousState == RegistrationState.SMS_CONFIRM)
                    setState(RegistrationState.SMS_CONFIRM);
                else
                    setState(RegistrationState.THIRD_PART_REGISTER);
            }
        });

        TextView txtSwitchBackPhone2 = (TextView) findViewById(R.id.loginSwitchPhoneRegistrationTxt2);
        // The first link is relabelled as "back", while the second is hidden. Its listener is
        // still wired with the same logic.
        txtSwitchBackPhone.setText(R.string.back);
        txtSwitchBackPhone2.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.nick_label)).setText("Usu\u00e1rio StreamHub (nick)");
        txtSwitchBackPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState != RegistrationState.LOGIN)
                    return;

                if (previousState == RegistrationState.SMS_CONFIRM)
                    setState(RegistrationState.SMS_CONFIRM);
                else
                    setState(RegistrationState.THIRD_PART_REGISTER);
            }
        });

        /**********************************************************************************************/

        projectUserInput = (EditText) findViewById(R.id.loginProjectInput);

        // Nick characters accepted by the project login
        InputFilter filter6 = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                for (int i = start; i < end; i++)
                {
                    char c = source.charAt(i);
                    // Allows letters, digits, '_', '-' and a set of bracket and symbol characters
                    // in project nicks. Any other character drops the whole insertion.
                    boolean isValid = Character.isLetterOrDigit(c)
                            || c == '_'
                            || c == '-'
                            || c == '['
                            || c == ']'
                            || c == '\\'
                            || c == '^'
                            || c == '{'
                            || c == '}'
                            || c == '|'
                            || c == '`'
                            || c == '<'
                            || c == '>'
                            ;

                    if (isValid)
                        continue;

                    return "";
                }

                return null;
            }
        };

        // The project user name is limited to 24 characters, the same as the sign-up nick.
        projectUserInput.setFilters(new InputFilter[]{filter6, new InputFilter.LengthFilter(24)});

        projectPasswordInput = (EditText) findViewById(R.id.loginProjectPassword);
        projectPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitLoginProject();
                    return true;
                }
                return false;
            }
        });
        loginProjectButton = (Button) findViewById(R.id.loginProjectSubmit);
        loginProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLoginProject();
            }
        });
    }

    /**
     * An inner timer, so it can reach the activity's views and flags. Its ticks show the time left
     * on the resend link, and onFinish turns the link into a working "resend" action.
     */
    public class ResendCountDownTimer extends CountDownTimer {
        public ResendCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Ending the countdown restores the clickable resend text, unlocks the code field,
            // clears resendActive so the phone page asks for a new code again, and ends any
            // pending progress.
            String defaultMessage = getString(R.string.loginSmsConfirmResendTxt2);
            smsResendText.setText(Html.fromHtml(defaultMessage));
            smsResendText.setClickable(true);
            smsConfirmInput.setEnabled(true);
            resendActive = false;

            cancelPendingTask();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The seconds left are the whole milliseconds divided by 1000, so 59999 shows as 59.
            // The link stays unclickable during every tick.
            String time = String.format(getString(R.string.loginSmsConfirmResendTxt), millisUntilFinished / 1000);
            smsResendText.setText(Html.fromHtml(time));
            smsResendText.setClickable(false);
        }
    }
}
