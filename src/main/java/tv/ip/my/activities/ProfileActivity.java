/*
 * Shows the signed-in user's profile for editing: name, e-mail, password, birth date, gender,
 * avatar and location sharing. initViews fills the screen from the cached session in
 * appContext.settings. saveProfile checks the fields, starts a ConnectionTask with a 60-second
 * timeout and calls loginManager.api.updateProfile. The answer arrives in onRequestError, which
 * either caches the new values and finishes with RESULT_OK or shows an alert for the error. The
 * birthDate and gender fields are shared by the date picker callback, the spinner and saveProfile,
 * and the location switch writes straight to the session through toggleLocation.
 */
package tv.ip.my.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.media.BaseLoginActivity;
import app.media.ConnectionTask;
import app.media.Notification;
import core.app.shared.base.SimpleTextWatcher;
import app.chat.AppContext;
import app.chat.RequestException;
import app.chat.UserAccount;
import app.database.ChatDatabase;
import chat.fragment.DatePickerFragment;
import chat.fragment.PhoneStatePermissionFragment;
import app.ui.listeners.LocationSettingsOpener;
import app.ui.listeners.ProfileDialogListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

/**
 * Serves as the connection callback for the profile update, the phone-state permission callback
 * and the date picker listener, besides being the screen itself.
 */
public class ProfileActivity extends BaseLoginActivity implements ConnectionTask.ConnectionCallback, PhoneStatePermissionFragment.PermissionCallback, DatePickerFragment.OnDateSelectedListener {
    private static final String TAG = "ProfileActivity";
    public static final int NONE = 0;
    /**
     * Request code that onActivityResult matches to accept a new avatar file id.
     */
    private static final int ACTION_SET_AVATAR = 1;
    /**
     * Both outcomes start contact sync, so sync runs whether or not READ_PHONE_STATE is granted.
     */
    public PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionDenied(ArrayList<String> list) {
            appContext.startContactSync();
        }
        @Override
        public void onPermissionGranted() {
            appContext.startContactSync();
        }
    };
    public Toolbar toolbar;
    public AppImageView avatarImage;
    public TextView nicknameText;
    public TextView phoneText;
    public EditText nameEdit;
    public EditText emailEdit;
    public EditText customGenderEdit;
    public EditText passwordEdit;
    public TextView birthDateText;
    public AppCompatSpinner genderSpinner;
    /**
     * Holds the file id from the last successful ACTION_SET_AVATAR result; null until one arrives.
     */
    public String avatarFileId = null;
    public SwitchCompat locationSwitch;
    public Button saveButton;
    public ImageButton viewPasswordButton;
    public ImageButton hidePasswordButton;
    /**
     * Tells the password text watcher which of the view or hide buttons to reveal; the two button
     * listeners keep it in step with the input type.
     */
    public boolean passwordVisible = false;
    private Handler handler = new Handler();
    /**
     * Holds the value sent to the server, which is "M", "F" or the custom text; saveProfile
     * assigns it from the spinner position.
     */
    public String gender = "";
    /**
     * Holds the birth date in milliseconds, as given to DateFormat.format, where 0 means no date.
     * initViews loads it from the session and onDateSelected replaces it.
     */
    public long birthDate = 0;

    /**
     * Runs once the permission fragment reports the user's decision; the result goes to
     * permissionListener, which starts contact sync either way.
     */
    @Override
    public void onDecision() {
        requestPermissions(permissionListener, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Shows a toast only when the task asks for one; the pending task is not touched here.
     */
    @Override
    public void onConnectionFailure(ConnectionTask connectionTask, boolean showError) {
        if (showError) {
            Toast.makeText(this, R.string.dialog_server_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Together with hasSavedCredentials and onLoginRequired, answers the BaseLoginActivity login
     * hooks with fixed values: skip login, report no saved credentials, and do nothing when login
     * is required.
     */
    @Override
    public boolean shouldSkipLogin() {
        return true;
    }

    @Override
    public boolean hasSavedCredentials() {
        return false;
    }

    @Override
    public void onLoginRequired() { }

    /**
     * Handles the outcome of the update sent by saveProfile. cancelPendingTask comes first so the
     * connection task is stopped on every branch. A null exception counts as success, and so does
     * the exact message checked below.
     */
    @Override
    public void onRequestError(Notification notification, RequestException exception) {
        cancelPendingTask();
        // An empty response body is treated as a successful update
        if (exception == null || (exception.message != null && exception.message.equals("org.json.JSONException: End of input at character 0 of "))) {
            UserAccount session = appContext.settings.session;
            String nick = nicknameText.getText().toString();
            String name = nameEdit.getText().toString();
            String email = emailEdit.getText().toString();
            String devicePassword = session.devicePassword;
            // Writes the values just sent into the session so later screens read them without a
            // refetch; birthDate and gender come from the fields saveProfile set, and the password
            // is not cached.
            saveCachedProfile(name, email, birthDate, gender);
            // An empty result intent with RESULT_OK tells the caller that the profile changed.
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
        else if (exception.message != null && exception.message.contains("UnknownHostException")) {
            showAlert("", getString(R.string.networkError));
        }
        else {
            if (exception.payload == null) {
                showAlert("", getString(R.string.unknow_error_103));
            } else {
                // The payload is read as a JSON array of objects with "field" and "cause". For
                // example [{"field":"nick","cause":"duplicate"}] shows the duplicate-nick alert,
                // and a cause of "invalid" shows the invalid-nick alert. Entries for any other
                // field are passed over, and a missing key or a payload that is not an array
                // throws JSONException, which leads to error 102.
                try {
                    String jsonString = exception.payload.toString();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.getString("field").equals("nick")) {
                            if (jsonObject.getString("cause").equals("duplicate")) {
                                showAlert(getString(R.string.nick_duplicate), getString(R.string.nick_duplicate_message));
                            } else if (jsonObject.getString("cause").equals("invalid")) {
                                showAlert(getString(R.string.invalid_nick), getString(R.string.invalid_nick_message));
                            } else {
                                showAlert("", getString(R.string.unknow_error_101));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert("", getString(R.string.unknow_error_102));
                }
            }
        }
    }

    /**
     * Empty; the result of the profile update is handled in onRequestError.
     */
    @Override
    public void onSuccessResponse(final String s, String s1, String s2, Notification notification, RequestException exception) {

    }

    @Override
    public void onFailureResponse(String nick, String deviceId, String devicePassword,
                                  Notification notification, RequestException exception) {
    }

    /**
     * Updates the four cached session values one by one, passing true as the second argument to
     * each setter.
     */
    public final void saveCachedProfile(final String name, final String email, final long birthDate, final String gender) {
        appContext.settings.session.setUserName(name, true);
        appContext.settings.session.setUserEmail(email, true);
        appContext.settings.session.setBirthDate(birthDate, true);
        appContext.settings.session.setGender(gender, true);
    }

    /**
     * Only logs; the values printed are the nick and phone arguments.
     */
    @Override
    public void onGetUserInfo(String nick, String phone, String name, String addres, String email, String imageUrl, String status, boolean blocked, Notification notification, RequestException exception) {
        Log.d(TAG, "onGetUserInfo: name: " + nick + " - avatarId: " + phone);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        Log.d(TAG, "User Name: " + appContext.settings.session.userName);
        // Keeps the keyboard hidden when the screen opens and resizes the window when it does
        // show, so the form fields can still be reached.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Checks the fields in order and stops at the first failure with an alert: editing disabled,
     * an invalid name, a short password, then a bad e-mail. Only after all checks pass does it
     * start the connection task and send the request. The reply comes back through onRequestError.
     */
    public void saveProfile() {
        if (appContext.settings.isEditProfileDisabled()) {
            showAlert("", getResources().getString(R.string.edit_profile_disabled_message));
            return;
        }
        String nick = nicknameText.getText().toString();
        String name = nameEdit.getText().toString();
        // Maps spinner positions to the gender value. Position 1 gives "M", 2 gives "F" and 3
        // gives the custom text, while position 0 assigns nothing here.
        if (genderSpinner.getSelectedItemPosition() == 1)       { gender = "M"; }
        else if (genderSpinner.getSelectedItemPosition() == 2)  { gender = "F"; }
        else if (genderSpinner.getSelectedItemPosition() == 3)  { gender = customGenderEdit.getText().toString(); }
        if (!appContext.isValidName(name)) {
            showAlert(getResources().getString(R.string.invalid_name), getResources().getString(R.string.invalid_name_message));
            return;
        }
        // An empty password is allowed and is sent as "". Lengths from 1 to 3 are rejected, so
        // "abc" fails and "abcd" passes.
        if (passwordEdit.getText().length() > 0 && passwordEdit.getText().length() < 4) {
            showAlert("", "Senha muito curta");
            return;
        }
        if (emailEdit.getText().length() > 0) {
            Editable email = emailEdit.getText();
            boolean valid = (!TextUtils.isEmpty(email) && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches());
            if (!valid) {
                showAlert("", "Email inválido");
                return;
            }
        }
        ConnectionTask.ConnectionStep step = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
        // Cancelling first means at most one update task is pending. The new task gets a 60000 ms
        // (60-second) timeout and is started before the API call, so it covers the whole request.
        cancelPendingTask();
        pendingTask = ConnectionTask.create(this, this, step, 60000);
        ConnectionTask.start(pendingTask, this);
        UserAccount session = appContext.settings.session;
        loginManager.api.updateProfile(nick, name, emailEdit.getText().toString(), passwordEdit.getText().toString(), birthDate, gender, session.deviceId, session.devicePassword);
        // Hides the keyboard after the request is sent, using the name field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
    }

    /**
     * Only ACTION_SET_AVATAR is handled. It needs RESULT_OK, a non-null intent and an
     * EXTRA_FILE_ID extra, then turns the file id into an avatar URL and shows it at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case ACTION_SET_AVATAR: {
                Log.d(TAG, "onActivityResult: ACTION_SET_AVATAR");
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("EXTRA_FILE_ID")) {
                    avatarFileId = data.getStringExtra("EXTRA_FILE_ID");
                    String imageUrl = AppContext.instance.settings.getAvatarUrl(avatarFileId);
                    Log.d(TAG, imageUrl);
                    avatarImage.setImageURI(Uri.parse(imageUrl));
                }
                break;
            }
        }
    }

    /**
     * Static and given the activity, so click listeners can call it. It runs after the click has
     * already flipped the switch, so isChecked is the new state. When editing is disabled only
     * turning sharing on is blocked: the switch is set back to off and an alert is shown. Turning
     * it off still goes through.
     */
    public static void toggleLocation(ProfileActivity instance) {
        boolean enable = instance.locationSwitch.isChecked();
        if (enable && instance.appContext.settings.isEditProfileDisabled()) {
            instance.locationSwitch.setChecked(false);
            instance.showAlert("", instance.getResources().getString(R.string.edit_profile_disabled_message));
            return;
        }
        else {
            // Resets lastLocationTime to 0 before saving the new sharing flag to the session.
            instance.appContext.settings.lastLocationTime = 0L;
            instance.appContext.settings.session.setIsSharingLocation(enable, true);
            if (enable) {
                if (!instance.appContext.isLocationEnabled()) {
                    Log.v(TAG, "getLocation: NO LOCATION PROVIDER ENABLED");
                    // The dialog is built only when sharing is turned on with no location provider
                    // enabled. A RuntimeException thrown while showing it, such as a window token
                    // error, is logged rather than allowed to crash the screen.
                    try {
                        instance.dialog = new AlertDialog.Builder(instance)
                                .setTitle(R.string.app_name)
                                .setMessage("Localização desabilitada, deseja habilitar?")
                                .setPositiveButton("Ok", new LocationSettingsOpener(instance))
                                .setNegativeButton("Cancelar", new ProfileDialogListener(instance))
                                .show();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                Log.v(TAG, "clearLocation");
                // Turning sharing off sends a SET_LOCATION broadcast with 0,0 coordinates through
                // LocalBroadcastManager, so only receivers inside this app get it.
                Intent intent = new Intent("SET_LOCATION");
                intent.putExtra("EXTRA_LONGITUDE", 0D);
                intent.putExtra("EXTRA_LATITUDE", 0D);
                LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
            }
        }
    }

    /**
     * The up arrow leaves without saving, while the btn_send menu item saves in the same way as
     * the save button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.btn_send:
                saveProfile();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-reads the avatar URL on every resume, so an avatar changed in CropImageActivity shows
     * when the user comes back. If no location provider is on, sharing is forced off in the
     * session and the switch is set to match.
     */
    @Override
    public void onResume() {
        super.onResume();
        UserAccount session = appContext.settings.session;
        AppContext.onAvatarChanged(session.deviceNick);
        avatarImage.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(session.deviceNick)));
        if (!appContext.isLocationEnabled()) {
            appContext.settings.session.setIsSharingLocation(false, true);
            locationSwitch.setChecked(appContext.settings.session.isSharingLocation);
        }
        Log.d("CALLLOG", "ProfileActivity: onResume");
    }

    /**
     * Builds the whole screen. appContext is taken from the AppContext singleton before any use
     * below, and the views are filled from the session at the end.
     */
    @Override
    public void initViews() {
        this.setContentView(R.layout.activity_profile);

        appContext = AppContext.instance;
        toolbar = findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.edit_profile);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_main_24dp);
            }
        }
        phoneText = findViewById(R.id.txt_profile_phone);
        nicknameText = findViewById(R.id.txt_profile_nickname);
        nameEdit = findViewById(R.id.txt_profile_name);
        emailEdit = findViewById(R.id.txt_profile_email);
        passwordEdit = findViewById(R.id.txt_profile_password);
        avatarImage = findViewById(R.id.imgAvatar);
        saveButton = findViewById(R.id.btn_save);
        birthDateText = findViewById(R.id.txt_profile_birth_date);
        birthDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!isClosing()) {
                        // The picker's latest year is 12 years before the current one, and its
                        // earliest is fixed at 1900. If the year is Y, the newest date offered
                        // falls in Y−12.
                        int maxYear = Calendar.getInstance().get(Calendar.YEAR) - 12;
                        // Pops the top back stack entry first, so repeated taps do not stack a
                        // second picker over an open one.
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getSupportFragmentManager().popBackStack();
                        }
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.root, DatePickerFragment.newInstance(birthDate, maxYear, 1900, getResources().getString(R.string.birth_date)));
                        ft.addToBackStack("datee_picker_fragment");
                        // commitAllowingStateLoss lets the commit go through even after the
                        // activity's state was saved, at the cost of the transaction possibly
                        // being lost on restore.
                        ft.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Gives the password field the same font as the name field. It is applied again after each
        // setInputType call below, since changing the input type can reset the typeface.
        passwordEdit.setTypeface(nameEdit.getTypeface());
        ImageButton changeImageButton = findViewById(R.id.btn_upload);
        viewPasswordButton = findViewById(R.id.btn_view_password);
        hidePasswordButton = findViewById(R.id.btn_hide_password);
        if (changeImageButton != null) {
            changeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (appContext.settings.isEditProfileDisabled()) {
                        showAlert("", getResources().getString(R.string.edit_profile_disabled_message));
                        return;
                    }

                    // Dismisses any dialog already open, so only one dialog is held in the shared
                    // dialog field.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        dialog = new AlertDialog.Builder(ProfileActivity.this)
                                .setItems(new String[] {
                                        getString(R.string.select_image),
                                        getString(R.string.camera),
                                        getString(R.string.view_current_image)},
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(ProfileActivity.this, CropImageActivity.class);
                                                // The which index follows the item array order. 0
                                                // opens CropImageActivity to pick an image, 1 opens
                                                // it with EXTRA_TAKE_PHOTO set, and 2 opens the
                                                // current avatar in MyImageViewActivity.
                                                switch (which) {
                                                    case 0:
                                                        startActivity(intent);
                                                        dialog.dismiss();
                                                        break;
                                                    case 1:
                                                        intent.putExtra("EXTRA_TAKE_PHOTO", true);
                                                        startActivity(intent);
                                                        dialog.dismiss();
                                                        break;
                                                    case 2:
                                                        Intent imageViewIntent = new Intent(ProfileActivity.this, MyImageViewActivity.class);
                                                        imageViewIntent.putExtra("IMAGE_FILE_URL", AppContext.instance.settings.getUserAvatarUrl(appContext.settings.session.deviceNick));
                                                        startActivity(imageViewIntent);
                                                        break;
                                                }
                                            }
                                        })
                                .show();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // The count argument is the number of characters just inserted. Typing reveals the button
        // that matches passwordVisible, and a change that inserts nothing, such as a deletion,
        // hides both buttons.
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    if (passwordVisible) {
                        hidePasswordButton.setVisibility(View.VISIBLE);
                    } else {
                        viewPasswordButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewPasswordButton.setVisibility(View.GONE);
                    hidePasswordButton.setVisibility(View.GONE);
                }
            }
        });

        if (viewPasswordButton != null) {
            viewPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches to the visible-password variation. The cursor is moved back to the
                    // end because changing the input type can reset the selection.
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    viewPasswordButton.setVisibility(View.GONE);
                    hidePasswordButton.setVisibility(View.VISIBLE);
                    passwordEdit.setSelection(passwordEdit.getText().length());
                    passwordEdit.setTypeface(nameEdit.getTypeface());
                    passwordVisible = true;
                }
            });
        }
        if (hidePasswordButton != null) {
            hidePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    viewPasswordButton.setVisibility(View.VISIBLE);
                    hidePasswordButton.setVisibility(View.GONE);
                    passwordEdit.setSelection(passwordEdit.getText().length());
                    passwordEdit.setTypeface(nameEdit.getTypeface());
                    passwordVisible = false;
                }
            });
        }
        // With editing disabled the save button is hidden, and saveProfile also checks the same
        // setting.
        if (saveButton != null) {
            if (appContext.settings.isEditProfileDisabled()) {
                saveButton.setVisibility(View.GONE);
            }
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveProfile();
                }
            });
        }
        locationSwitch = findViewById(R.id.btn_switch_location);
        if (locationSwitch != null) {
            // Each tap saves the switch's new state through toggleLocation.
            locationSwitch.setChecked(appContext.settings.session.isSharingLocation);
            locationSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLocation(ProfileActivity.this);
                }
            });
        }
        UserAccount session = appContext.settings.session;
        phoneText.setText(session.getFullPhoneNumber());
        avatarImage.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(session.deviceNick)));
        nicknameText.setText(appContext.getNickname());
        nameEdit.setText(appContext.settings.session.userName);
        emailEdit.setText(appContext.settings.session.userEmail);
        // The setting can be null, which is treated like false and shows the masked hint.
        Boolean no_account_password = ChatDatabase.instance.getBoolSetting("no_account_password");
        if (no_account_password != null && no_account_password) {
            passwordEdit.setHint(getString(R.string.password_placeholder));
        }
        else {
            passwordEdit.setHint("••••••••");
        }
        // Caps the name at 40 characters as the user types.
        nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });
        // The list order must match the positions used in saveProfile and in the selection code
        // below: 0 select, 1 male, 2 female, 3 custom.
        List<String> list = new ArrayList<>();
        list.add(0, getString(R.string.select));
        list.add(1, getString(R.string.male));
        list.add(2, getString(R.string.female));
        list.add(3, getString(R.string.custom));
        genderSpinner = findViewById(R.id.spinner_profile_gender);
        customGenderEdit = findViewById(R.id.txt_profile_gender);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (genderSpinner != null) {
            genderSpinner.setAdapter(dataAdapter);
            genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                    // The custom gender field is visible only at position 3, where it also takes
                    // focus.
                    switch (position) {
                        case 0:
                            customGenderEdit.setVisibility(View.GONE);
                            break;
                        case 3:
                            customGenderEdit.setVisibility(View.VISIBLE);
                            customGenderEdit.requestFocus();
                            break;
                        case 1:
                        case 2:
                            customGenderEdit.setVisibility(View.GONE);
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
        // A stored 0 leaves the birth date text empty.
        birthDate = session.birthDate;
        if (birthDate != 0)
            showBirthDate(birthDate);
        // This local variable shadows the gender field, which saveProfile sets later. The match
        // ignores case, so "m" selects position 1, and any other non-empty value such as "X"
        // selects position 3 with "X" in the custom field.
        String gender = session.gender;
        if (gender == null || gender.isEmpty())
            genderSpinner.setSelection(0);
        else {
            if (gender.equalsIgnoreCase("M"))
                genderSpinner.setSelection(1);
            else if (gender.equalsIgnoreCase("F"))
                genderSpinner.setSelection(2);
            else {
                genderSpinner.setSelection(3);
                customGenderEdit.setVisibility(View.VISIBLE);
                customGenderEdit.setText(gender);
            }
        }
    }

    /**
     * Rejects dates later than now with an alert, which is posted through runOnUiThread. An
     * accepted date becomes the birthDate field that saveProfile sends.
     */
    @Override
    public void onDateSelected(long date) {
        if (date > Calendar.getInstance().getTimeInMillis()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert("", getResources().getString(R.string.negative_birth_date_message));
                }
            });
        }
        else  {
            this.birthDate = date;
            showBirthDate(date);
        }
    }

    /**
     * Shows 0 as empty text. Any other value is formatted as a long date in the device's default
     * locale.
     */
    public final void showBirthDate(long date) {
        if (date == 0) {
            birthDateText.setText("");
        }
        else {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
            String dateString = dateFormat.format(date);
            birthDateText.setText(dateString);
        }
    }
}
