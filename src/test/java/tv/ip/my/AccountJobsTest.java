package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.channel.model.ChatMessage;
import app.chat.AccountSwitchTask;
import app.chat.AppContext;
import app.chat.ChangePasswordClickListener;
import app.chat.UserAccount;
import chat.fragment.DatePickerFragment;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.AccountOptionsActivity;
import tv.ip.my.activities.ChatSettingsActivity;
import tv.ip.my.activities.CropImageActivity;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivacySettingsActivity;
import tv.ip.my.activities.MyRegistrationActivity;
import tv.ip.my.activities.ProfileActivity;
import tv.ip.school.box.R;

/**
 * Log in, own profile, privacy and account options, log out and unregister, each from
 * the launcher against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Set by startWithUser; it stays null when a test fails before that call, which is why
     * tearDown checks it.
     */
    private BackendStandIn backend;
    /**
     * What registerUser returns: index 0 is used as the device id and index 1 as that device's
     * password.
     */
    private String[] ana;

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
        // Called whether or not a backend was started.
        TestApp.endProcess();
    }

    // ---- register / log in

    @Test
    public void tvLoginWithKnownUserOpensMainScreen() throws Exception {
        // With no session, the launcher hands off to registration, so follow(launch()) yields
        // MyRegistrationActivity.
        startWithUser(false);
        MyRegistrationActivity reg = (MyRegistrationActivity) follow(launch());
        reg.tvUserInput.setText("ana");
        reg.tvPasswordInput.setText("segredo1");
        reg.tvLoginButton.performClick();
        // waitForStarted returns the intent that started the main screen; the login request
        // finishes in the background, so the test polls for it.
        Intent main = TestApp.waitForStarted(MyMainActivity.class);
        assertNotNull(main);
        UserAccount session = AppContext.instance.settings.session;
        assertEquals("ana", session.deviceNick);
        // the account's password logged a new device of ana in
        assertTrue(backend.deviceIdsOf("ana").contains(session.deviceId));
        // The session's device differs from the one registerUser created, so logging in with the
        // account password registered a new device rather than reusing the old one.
        assertFalse(ana[0].equals(session.deviceId));
        // The registration screen finishes itself once the main screen is started.
        assertTrue(reg.isFinishing());
    }

    @Test
    public void tvLoginRefusesEmptyNickAndWrongPassword() throws Exception {
        startWithUser(false);
        MyRegistrationActivity reg = (MyRegistrationActivity) follow(launch());
        // Request count before the attempt; an equal count afterwards shows the empty nick was
        // refused locally, without contacting the server.
        int before = backend.requests().size();
        reg.tvUserInput.setText("");
        reg.tvPasswordInput.setText("segredo1");
        reg.tvLoginButton.performClick();
        assertEquals(reg.getString(R.string.dialog_nick_short), dialogMessage());
        // Drains queued main-looper work so any request the click might have sent gets its chance
        // before the count is compared.
        idle();
        assertEquals(before, backend.requests().size());

        // a port that is not a number is refused and the form can be sent again
        String server = reg.tvServerInput.getText().toString();
        reg.tvUserInput.setText("ana");
        reg.tvServerInput.setText("localhost:abc");
        reg.tvLoginButton.performClick();
        // A non-numeric port gives the server message, and the button stays enabled so the form
        // can be sent again.
        assertEquals(reg.getString(R.string.dialog_server_short), dialogMessage());
        assertTrue(reg.tvLoginButton.isEnabled());
        reg.tvServerInput.setText(server);

        reg.tvPasswordInput.setText("errada99");
        reg.tvLoginButton.performClick();
        String refused = reg.getString(R.string.dialog_invalid_third_part_user);
        // The refusal comes back from the server asynchronously, so the test polls until the
        // latest dialog shows the third-party-user message.
        TestApp.waitForTicking(() -> refused.equals(dialogMessage()));
        assertFalse(reg.isFinishing());
        assertTrue(reg.tvLoginButton.isEnabled());
        // After a refused login the app still reports that it needs a login.
        assertTrue(AppContext.instance.needsLogin());
    }

    // ---- own profile, privacy, account options

    @Test
    public void editProfileFromDrawerIsSavedOnServer() throws Exception {
        MyMainActivity main = startLoggedIn();
        // Profile saving is off until this setting is turned on; without it, save only shows the
        // disabled message, as profileRefusesShortPasswordAndBadEmail checks.
        allowProfileEditing();
        main.profileMenu.findViewById(R.id.btn_edit_profile).performClick();
        ProfileActivity profile = (ProfileActivity) TestApp.build(TestApp.waitForStarted(ProfileActivity.class));
        assertEquals("ana", profile.nicknameText.getText().toString());
        profile.locationSwitch.performClick(); // turning sharing on is saved
        assertTrue(AppContext.instance.settings.session.isSharingLocation);
        profile.nameEdit.setText("Ana Maria");
        profile.emailEdit.setText("ana@example.com");
        profile.saveButton.performClick();
        TestApp.waitForTicking(profile::isFinishing);
        JsonObject held = backend.user("ana");
        assertEquals("Ana Maria", held.get("name").getAsString());
        assertEquals("ana@example.com", held.get("email").getAsString());
        // The local session is updated along with the server copy.
        assertEquals("Ana Maria", AppContext.instance.settings.session.userName);
    }

    @Test
    public void avatarCropAndBirthDateFromProfileAreSavedOnServer() throws Exception {
        MyMainActivity main = startLoggedIn();
        allowProfileEditing();
        main.profileMenu.findViewById(R.id.btn_edit_profile).performClick();
        ProfileActivity profile = (ProfileActivity) TestApp.build(TestApp.waitForStarted(ProfileActivity.class));
        profile.findViewById(R.id.btn_upload).performClick();
        // The upload button opens a choice dialog; its first item leads to CropImageActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CropImageActivity crop = (CropImageActivity) TestApp.build(TestApp.waitForStarted(CropImageActivity.class));
        // no gallery under Robolectric: the picked picture comes back as the gallery would return it
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File jpg = new File(crop.getCacheDir(), "picked.jpg");
        // Writes a 900x700 RGB JPEG into the cache directory to act as the picture the gallery
        // hands back.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(900, 700, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // The upload runs in the background, so the test waits until the crop screen has closed
        // and the server's user record names an avatar id.
        TestApp.waitForTicking(() -> crop.isFinishing() && backend.user("ana").has("avatar_id"));
        JsonObject avatar = backend.file(backend.user("ana").get("avatar_id").getAsString());
        assertEquals("image/jpeg", avatar.get("mime_type").getAsString());
        // The uploaded avatar is stored as a JPEG marked permanent.
        assertTrue(avatar.get("permanent").getAsBoolean());

        profile.birthDateText.performClick();
        idle();
        // The date picker is shown as a fragment inside R.id.root, so it is looked up there after
        // idle() lets the transaction run.
        DatePickerFragment picker = (DatePickerFragment) profile.getSupportFragmentManager().findFragmentById(R.id.root);
        picker.dayPicker.setValue(15);
        picker.monthPicker.setValue(3);
        // Day 15, month 3, year 1990 are expected back as Calendar.MARCH, whose value is 2, so the
        // month picker counts months from 1.
        picker.yearPicker.setValue(1990);
        picker.getView().findViewById(R.id.btn_save).performClick();
        idle();
        profile.nameEdit.setText("Ana");
        profile.saveButton.performClick();
        TestApp.waitForTicking(profile::isFinishing);
        Calendar born = Calendar.getInstance();
        // clear() zeroes every field, so the expected millis are midnight of 15 March 1990 in the
        // default time zone, with no leftover time of day from now.
        born.clear();
        born.set(1990, Calendar.MARCH, 15);
        assertEquals(born.getTimeInMillis(), backend.user("ana").get("birth").getAsLong());
        // The same millis are expected on the server and in the local session.
        assertEquals(born.getTimeInMillis(), AppContext.instance.settings.session.birthDate);
    }

    @Test
    public void chatAutoDownloadChoiceFromDrawerTakesEffect() throws Exception {
        MyMainActivity main = startLoggedIn();
        // Grants storage permission so that only the auto-download choice, not a missing
        // permission, decides the result.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a received chat video; Robolectric's active network is mobile data
        ChatMessage video = new ChatMessage();
        video.mediaType = 3;
        // Before any choice is made, a video on mobile data is not auto-downloaded.
        assertFalse(AppContext.instance.settings.canAutoDownload(app(), video));
        main.profileMenu.findViewById(R.id.btn_chat_settings).performClick();
        ChatSettingsActivity settings = (ChatSettingsActivity) TestApp.build(TestApp.waitForStarted(ChatSettingsActivity.class));
        settings.findViewById(R.id.btn_auto_download_chat_mobile).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the third item and confirms with the positive button; the summary then lists audio
        // and videos.
        shadowOf(choice).clickOnItem(2);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(settings.getString(R.string.auto_download_audio) + ", " + settings.getString(R.string.auto_download_videos),
                ((TextView) settings.findViewById(R.id.txt_auto_download_chat_mobile)).getText().toString());
        assertTrue(AppContext.instance.settings.canAutoDownload(app(), video));
        // the stored choice is what the next start reads
        AppContext.instance.settings.loadSettings();
        // After loadSettings rereads storage, the video is still allowed, so the choice was saved
        // and not only held in memory.
        assertTrue(AppContext.instance.settings.canAutoDownload(app(), video));
        video.mediaType = 1;
        // A different media type stays excluded under the saved choice.
        assertFalse(AppContext.instance.settings.canAutoDownload(app(), video));
        // images ticked, then Cancel: nothing changes
        settings.findViewById(R.id.btn_auto_download_chat_mobile).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(again).clickOnItem(0);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel dismisses the dialog, and the earlier saved choice and its summary stay as they
        // were.
        assertFalse(again.isShowing());
        assertFalse(AppContext.instance.settings.canAutoDownload(app(), video));
        assertEquals(settings.getString(R.string.auto_download_audio) + ", " + settings.getString(R.string.auto_download_videos),
                ((TextView) settings.findViewById(R.id.txt_auto_download_chat_mobile)).getText().toString());
    }

    @Test
    public void profileRefusesShortPasswordAndBadEmail() throws Exception {
        MyMainActivity main = startLoggedIn();
        main.profileMenu.findViewById(R.id.btn_edit_profile).performClick();
        ProfileActivity profile = (ProfileActivity) TestApp.build(TestApp.waitForStarted(ProfileActivity.class));
        // Request count before the saves; it must be unchanged at the end, so each of the three
        // refusals happens locally.
        int before = backend.requests().size();
        profile.nameEdit.setText("Ana");
        // a fresh install leaves profile editing off until the deployment's settings turn it on
        profile.saveButton.performClick();
        assertEquals(profile.getString(R.string.edit_profile_disabled_message), dialogMessage());
        allowProfileEditing();
        profile.passwordEdit.setText("abc");
        profile.saveButton.performClick();
        // These two messages are compared as literal Portuguese strings, not looked up as
        // resources.
        assertEquals("Senha muito curta", dialogMessage());
        profile.passwordEdit.setText("");
        profile.emailEdit.setText("ana@");
        profile.saveButton.performClick();
        assertEquals("Email inválido", dialogMessage());
        idle();
        assertEquals(before, backend.requests().size());
        // Every refusal leaves the profile screen open.
        assertFalse(profile.isFinishing());
    }

    @Test
    public void privacyChoiceFromDrawerIsSentToServer() throws Exception {
        MyMainActivity main = startLoggedIn();
        main.profileMenu.findViewById(R.id.btn_privacy).performClick();
        MyPrivacySettingsActivity privacy = (MyPrivacySettingsActivity) TestApp.build(TestApp.waitForStarted(MyPrivacySettingsActivity.class));
        TestApp.waitForTicking(() -> countRequests("GET", "/device/" + ana[0] + "/block") > 0);
        privacy.findViewById(R.id.btn_private_chat).performClick();
        // Item 1 of the private-chat dialog is the friends-only option: one rule, action "text"
        // with friends true, is stored, and the label shows friends_only.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The rule is sent in the background, so the test polls until the server holds exactly one
        // privacy rule.
        TestApp.waitForTicking(() -> backend.user("ana").getAsJsonArray("privacy").size() == 1);
        JsonObject rule = backend.user("ana").getAsJsonArray("privacy").get(0).getAsJsonObject();
        assertEquals("text", rule.get("action").getAsString());
        assertTrue(rule.get("friends").getAsBoolean());
        assertEquals(privacy.getString(R.string.friends_only), ((TextView) privacy.findViewById(R.id.txt_private_chat)).getText().toString());
    }

    @Test
    public void unregisterFromAccountOptionsRemovesDevice() throws Exception {
        MyMainActivity main = startLoggedIn();
        main.profileMenu.findViewById(R.id.btn_account).performClick();
        AccountOptionsActivity options = (AccountOptionsActivity) TestApp.build(TestApp.waitForStarted(AccountOptionsActivity.class));
        options.findViewById(R.id.btn_unregister_device).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Unregistering asks for confirmation first; only the positive button goes on.
        assertEquals(options.getString(R.string.unregister_device_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitForTicking(options::isFinishing);
        assertFalse(backend.deviceIdsOf("ana").contains(ana[0]));
        // Once the device is removed from the account, the app needs a login again.
        assertTrue(AppContext.instance.needsLogin());
    }

    @Test
    public void changePasswordChecksFieldsThenServer() throws Exception {
        // nothing in the tree shows the change-password dialog (its builder was in the missing core):
        // its click listener runs here on the own-profile screen with the dialog's fields
        MyMainActivity main = startLoggedIn();
        main.profileMenu.findViewById(R.id.btn_edit_profile).performClick();
        ProfileActivity profile = (ProfileActivity) TestApp.build(TestApp.waitForStarted(ProfileActivity.class));
        // Plain views act as the dialog's fields, and the listener reads the typed values from
        // them.
        EditText current = new EditText(profile), next = new EditText(profile), confirm = new EditText(profile);
        TextView error = new TextView(profile);
        AlertDialog dialog = new AlertDialog.Builder(profile).setTitle(R.string.change_password).create();
        // The dialog is shown so the test can check that a successful change dismisses it.
        dialog.show();
        ChangePasswordClickListener click = new ChangePasswordClickListener(AppContext.instance, current, next, confirm, profile, error, dialog);
        // Each click checks in order: current password empty, new password too short, confirmation
        // differs, then the server; the first failure is written to the error view.
        click.onClick(null);
        assertEquals(profile.getString(R.string.fill_current_password), error.getText().toString());
        current.setText("errada99");
        next.setText("abc");
        click.onClick(null);
        // The three-letter new password fails the length check before the confirmation is
        // compared.
        assertEquals(profile.getString(R.string.change_password_error_message), error.getText().toString());
        next.setText("novasenha");
        confirm.setText("novasenhb");
        click.onClick(null);
        assertEquals(profile.getString(R.string.change_password_error_message_2), error.getText().toString());
        confirm.setText("novasenha");
        click.onClick(null);
        String wrong = profile.getString(R.string.change_password_error_message_5);
        // Every local check passes, but the current password is wrong, so the server's refusal
        // arrives asynchronously as message 5.
        TestApp.waitForTicking(() -> wrong.contentEquals(error.getText()));

        current.setText("segredo1");
        click.onClick(null);
        String done = profile.getString(R.string.change_password_success_message);
        TestApp.waitForTicking(() -> done.equals(dialogMessage()));
        assertFalse(dialog.isShowing());
        // After the change, the new password authenticates against the device endpoint with 200
        // and the old one gets 401.
        assertEquals(200, get("/device/ana", "novasenha"));
        assertEquals(401, get("/device/ana", "segredo1"));
    }

    @Test
    public void accountSwitchMovesDatabaseAndClosesApp() throws Exception {
        // The server names another account for this device; nothing in the tree starts the task
        startWithUser(false);
        MyRegistrationActivity reg = (MyRegistrationActivity) follow(launch());
        reg.tvUserInput.setText("ana");
        reg.tvPasswordInput.setText("segredo1");
        reg.tvLoginButton.performClick();
        TestApp.build(TestApp.waitForStarted(MyMainActivity.class));
        // A probe setting is written to the current database so the test can see whether the data
        // moves with it.
        app.database.ChatDatabase.instance.setStringSetting("probe_key", "kept");
        String before = AppContext.instance.settings.session.getDatabaseName();
        // run() is called directly, so the whole switch happens on the test thread before the
        // asserts.
        new AccountSwitchTask(AppContext.instance, "ana2", ana[0], "ana2", "ana2@example.com", "+5511990000001",
                false, 0L, null, true).run();
        String after = AppContext.instance.settings.session.getDatabaseName();
        // The switch gives the session a new database name; that file exists and still holds the
        // probe.
        assertFalse(before.equals(after));
        assertTrue(app().getDatabasePath(after).exists());
        assertEquals("kept", app.database.ChatDatabase.instance.getStringSetting("probe_key"));
        // The phone number passed with a leading plus is stored without it.
        assertEquals("5511990000001", AppContext.instance.settings.session.phoneNumber);
        // The switch ends by starting CloseActivity.
        assertNotNull(TestApp.waitForStarted(tv.ip.my.activities.CloseActivity.class));
    }

    // ---- log out

    @Test
    public void logoutFromDrawerLeadsToRegistration() throws Exception {
        MyMainActivity main = startLoggedIn();
        main.profileMenu.findViewById(R.id.btn_change_login).performClick();
        Intent restart = TestApp.waitForStarted(MyInitActivity.class);
        assertTrue(main.isFinishing());
        // Logging out leaves the account with an empty device id.
        assertEquals("", AppContext.instance.getAccount().deviceId);
        Activity init = TestApp.build(restart);
        // With no session, MyInitActivity finishes at once and starts registration.
        assertTrue(init.isFinishing());
        assertNotNull(TestApp.waitForStarted(MyRegistrationActivity.class));
        // the server addresses stay for the next login
        assertEquals(backend.baseUrl(), app.database.ChatDatabase.instance.getStringSetting("mas_server"));
    }

    // ---------------------------------------------------------------------------------------

    /** Starts the stand-in with the user "ana" (account password "segredo1"); with a session, her device is this one. */
    private void startWithUser(boolean session) throws Exception {
        backend = TestApp.startBackend();
        // Creates a user with phone, nick and name; the returned pair is its device id and device
        // password.
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        JsonObject pw = new JsonObject();
        pw.addProperty("password", "segredo1");
        // Sets the account password through the device endpoint, authenticated with the device
        // password.
        post("/device/" + ana[0] + "/set", pw, ana[1]);
        if (session) {
            // The constructed object is not kept; the test relies on the constructor's side
            // effects to give the app a session on this device.
            new UserAccount("ana", ana[0], ana[1], "55", "11990000001", false, true);
        }
    }

    /** The deployment's setting that lets users edit their profile (off on a fresh install). */
    private static void allowProfileEditing() {
        // Writes the setting straight into the chat database, then reloads settings so the running
        // app sees the change.
        app.database.ChatDatabase.instance.setBoolSetting("GLOBAL_DB_DISABLE_EDIT_PROFILE_KEY", false);
        AppContext.instance.settings.loadSettings();
    }

    private MyMainActivity startLoggedIn() throws Exception {
        startWithUser(true);
        // With a session in place, the launcher hands off to the main screen.
        return (MyMainActivity) follow(launch());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity launch() throws Exception {
        // The same intent a home screen would use, so the real start-up path runs.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return TestApp.build(intent);
    }


    /** The activity the given one started, built as Android would. */
    private static Activity follow(Activity from) throws Exception {
        // Each screen passed here must have handed off and finished; the screen it started is then
        // built.
        assertTrue(from.isFinishing());
        return TestApp.build(shadowOf(from).getNextStartedActivity());
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }



    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown or it has no message, so comparing with an
        // expected string fails instead of throwing.
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    private int countRequests(String method, String path) {
        int n = 0;
        for (JsonObject r : backend.requests()) {
            // Matches the method and the exact recorded path.
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().equals(path)) n++;
        }
        return n;
    }

    private void post(String path, JsonObject body, String devicePassword) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The header value is "SHA1 " followed by the hex digest of the password.
        c.setRequestProperty("X-Authorization", "SHA1 " + sha1(devicePassword));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, so a failed setup shows up at once.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private int get(String path, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestProperty("X-Authorization", "SHA1 " + sha1(password));
        // getResponseCode returns error codes such as 401 without throwing, so the caller can
        // assert on them.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02X gives two uppercase hex digits per byte, leading zero kept, so a 20-byte SHA-1
        // digest becomes 40 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
