/*
 * Drives the app's main screen and its side jobs end to end under Robolectric: the tab bar, drawer
 * and menu; the environment dialog; the keep-alive service; clock and connectivity broadcasts; the
 * zero-rating sponsor panel; the web, marketplace, glass pairing, labs, permission and tutorial
 * screens. Every test but the tutorial one launches the main activity as a user registered on a
 * local BackendStandIn. Tests check outcomes in three places: the backend's request log, the
 * settings in ChatDatabase, and the EngineStub's log of native calls. setUp and tearDown give each
 * test its own backend and process state.
 */
package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.database.ChatDatabase;
import app.database.SessionManager;
import chat.fragment.SponsorDialogFragment;
import chat.fragment.PrivateMessageFragment;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.AboutActivity;
import tv.ip.my.activities.CreateGlassSessionActivity;
import tv.ip.my.activities.MarketplaceWebViewActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.LabsActivity;
import tv.ip.my.activities.MyGroupProfileActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyTutorial;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.activities.WebAccessActivity;
import tv.ip.my.controller.MyMainService;
import tv.ip.school.box.R;

/**
 * The main screen, keep-alive/connectivity/clock/zero-rating sponsor, the web screens and
 * tutorial, glass pairing, labs and permissions: the app runs from its launcher as the registered
 * user "ana" against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * Started afresh in setUp and stopped in tearDown; its requests() log is what countRequests
     * and lastRequest search.
     */
    private BackendStandIn backend;
    /**
     * Only the environment test starts this second backend, so it is null in the other tests and
     * tearDown checks it before stopping it.
     */
    private BackendStandIn other;
    /**
     * Result of registerUser for the logged-in user; element 0 is the id used in every /device/
     * request path below, and elements 0 and 1 are handed to SessionManager.addUser.
     */
    private String[] ana;

    /**
     * The order matters: the backend must be up before registering, and loadState runs last, after
     * the session user has been added.
     */
    @Before
    public void setUp() {
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        AppContext.instance.loadState();
    }

    /**
     * Stops both backends before ending the process, so no server outlives the test that started
     * it.
     */
    @After
    public void tearDown() {
        backend.stop();
        if (other != null) other.stop();
        TestApp.endProcess();
    }

    // ---------------------------------------------------------------------------------------
    // main screen
    // ---------------------------------------------------------------------------------------

    @Test
    public void mainScreenSwitchesTabsOpensDrawerFabAndMenu() throws Exception {
        // The channel tab is the one shown and selected right after launch.
        MyMainActivity main = TestApp.launchMain();
        assertShown(main, "CHANNEL_LIST_TAG");
        assertTrue(main.channelsNavButton.isSelected());

        main.classesNavButton.performClick();
        idle();
        assertShown(main, "CLASSES_LIST_TAG");
        // Switching tabs hides the previous fragment instead of removing it, so it can still be
        // found by its tag.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CHANNEL_LIST_TAG").isHidden());

        main.conversationNavButton.performClick();
        idle();
        assertShown(main, "CONVERSATION_LIST_TAG");

        // the people tab (its button is hidden on this build) is opened by the app's SET_CONVERSATION_TAB broadcast
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("SET_CONVERSATION_TAB").putExtra("EXTRA_TAB", 3));
        // Extra value 3 selects the people tab, whose fragment is tagged FRIEND_LIST_TAG.
        idle();
        assertShown(main, "FRIEND_LIST_TAG");
        // The floating menu is visible on the people tab; the web tab checked below sets it to
        // GONE.
        assertEquals(View.VISIBLE, main.fabMenu.getVisibility());
        main.fabMenu.toggle(false);
        idle();
        assertEquals(View.VISIBLE, main.invitePeopleButton.getVisibility());
        main.newGroupButton.performClick();
        // Opening a new group starts MyGroupProfileActivity, which is read from the shadow's queue
        // of started activities.
        assertEquals(MyGroupProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.extraNavButton.performClick();
        idle();
        assertShown(main, "WEBVIEW_TAG");
        assertEquals(View.GONE, main.fabMenu.getVisibility());

        main.avatarView.performClick();
        // the frames Android draws while the drawer slides in
        for (int i = 0; i < 60; i++) {
            // Nothing draws during the test, so computeScroll is called by hand for each frame; 60
            // frames of 16 ms advance about 960 ms of looper time, enough for the drawer to finish
            // opening before isDrawerOpen is checked.
            main.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        assertTrue(main.drawerLayout.isDrawerOpen(main.profileMenu));
        // The drawer header shows the nickname of the logged-in user.
        assertEquals("ana", main.profileMenu.nicknameText.getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_notifications);
        assertEquals(MyNotificationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeEnvironmentStoresTheServersTheAppThenUses() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        // A second backend, so requests to the server typed into the dialog can be told apart from
        // those to the default one.
        other = BackendStandIn.start();
        shadowOf(main).clickMenuItem(R.id.menu_change_environment);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.change_environment), shadowOf(dialog).getTitle().toString());
        // find walks the dialog's views depth-first, so the EditText list comes in layout order,
        // which the indexes below depend on.
        Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class).get(0);
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class);
        // the user picks "choose manually" (the last entry): the fields become editable
        int manual = spinner.getAdapter().getCount() - 1;
        spinner.setSelection(manual);
        // The selection listener is also called directly with the manual position; only after that
        // call is field 2 checked as enabled.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, manual, manual);
        assertTrue(fields.get(2).isEnabled());
        String[] typed = {"127.0.0.1", "15001", other.baseUrl(), other.baseUrl(), other.baseUrl(), "css2", "ppcs2"};
        for (int i = 0; i < typed.length; i++) fields.get(i).setText(typed[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(other.baseUrl(), ChatDatabase.instance.getStringSetting("mas_server"));
        assertEquals(Integer.valueOf(15001), ChatDatabase.instance.getIntSetting("irm_server_port_key"));
        // server_type_key stores the ordinal of the ServerType enum, so a manual choice is saved
        // as USER_DEFINED.ordinal().
        assertEquals(Long.valueOf(AppContext.ServerType.USER_DEFINED.ordinal()), ChatDatabase.instance.getLongSetting("server_type_key"));
        // the next requests of the app go to the server typed in
        AppContext.instance.pushManager.refresh(false);
        waitFor(() -> !other.requests().isEmpty());
        // and the realtime connection is made again to the server and port typed in
        waitFor(() -> engineLog("nativeStart 127.0.0.1:15001"));
        // the dialog opened again starts on the manual choice with the server stored
        shadowOf(main).clickMenuItem(R.id.menu_change_environment);
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Spinner spinner2 = find(again.getWindow().getDecorView(), Spinner.class).get(0);
        assertEquals(manual, spinner2.getSelectedItemPosition());
        spinner2.getOnItemSelectedListener().onItemSelected(spinner2, null, manual, manual);
        assertEquals(other.baseUrl(), find(again.getWindow().getDecorView(), EditText.class).get(2).getText().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // a port left empty falls back to the default port
        shadowOf(main).clickMenuItem(R.id.menu_change_environment);
        AlertDialog emptyPort = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Spinner spinner3 = find(emptyPort.getWindow().getDecorView(), Spinner.class).get(0);
        spinner3.getOnItemSelectedListener().onItemSelected(spinner3, null, manual, manual);
        // Field 1 is the port field; clearing it and confirming stores AppSettings.defaultPort
        // instead of 15001.
        find(emptyPort.getWindow().getDecorView(), EditText.class).get(1).setText("");
        emptyPort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Integer.valueOf(AppSettings.defaultPort), ChatDatabase.instance.getIntSetting("irm_server_port_key"));
        // leaving the main screen keeps the server chosen
        main.onBackPressed();
        assertEquals(other.baseUrl(), ChatDatabase.instance.getStringSetting("mas_server"));
    }

    // ---------------------------------------------------------------------------------------
    // keep-alive, connectivity, clock, zero-rating sponsor
    // ---------------------------------------------------------------------------------------

    @Test
    public void loggedInScreenStartsKeepAliveServiceAndClockChangeResyncs() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        // Launching the main screen queues a start of MyMainService, which is then built and run
        // by hand to check its foreground notification.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyMainService.class.getName(), started.getComponent().getClassName());
        MyMainService service = Robolectric.buildService(MyMainService.class, started).create().startCommand(0, 1).get();
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());

        // Waits for the first device sync to finish, so the count taken next excludes the startup
        // request and only the resync after the clock change can raise it.
        waitFor(() -> countRequests("GET", "/device/" + ana[0]) > 0 && !AppContext.instance.syncRunning);
        int before = countRequests("GET", "/device/" + ana[0]);
        // ACTION_TIME_CHANGED is sent to the whole application, which must answer with another
        // device request.
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        waitFor(() -> countRequests("GET", "/device/" + ana[0]) > before);
        assertFalse(main.isFinishing());
    }

    @Test
    public void mobileNetworkAsksZeroRatingFeaturesOfTheCarrier() throws Exception {
        JsonObject features = new JsonObject();
        JsonArray channels = new JsonArray();
        channels.add("aula1");
        features.add("channels", channels);
        features.addProperty("audio", true);
        features.addProperty("video", false);
        features.addProperty("attach", false);
        features.addProperty("other", false);
        features.addProperty("provider", "Vivo");
        features.addProperty("irm_server", "127.0.0.1");
        features.addProperty("irm_port", 15002);
        features.addProperty("mas_server", backend.baseUrl());
        features.addProperty("static_content", backend.baseUrl());
        // The sponsor is keyed on mcc 724 and mnc 6; the operator string 72406 set below is what
        // the app splits into those two query values.
        backend.setSponsor(724, 6, features);
        TestApp.launchMain();

        // the phone moves to the carrier's mobile data: Android sends CONNECTIVITY_CHANGE
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("72406");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Once the operator is set, a connected mobile network plus CONNECTIVITY_ACTION is what
        // makes the app ask the backend for the carrier's features.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sponsorOverride becomes non-null once the features reply has been applied.
        waitFor(() -> AppContext.instance.sponsorController.sponsorOverride != null);
        JsonObject asked = lastRequest("GET", "/device/" + ana[0] + "/zero-rating/features");
        assertEquals("724", asked.getAsJsonObject("query").get("mcc").getAsString());
        assertEquals("6", asked.getAsJsonObject("query").get("mnc").getAsString());
        // Only channels listed in the features are allowed: aula1 is in the channels array, aula2
        // is not.
        assertTrue(AppContext.instance.sponsorController.isAllowed(true, false, "aula1", false));
        assertFalse(AppContext.instance.sponsorController.isAllowed(true, false, "aula2", false));
        assertEquals("Vivo", AppContext.instance.sponsorController.provider);
        // The native engine is also told that the network changed.
        waitFor(() -> engineLog("nativeNotifyNetworkChanged"));

        // back on Wi-Fi nothing is sponsored any more
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // On Wi-Fi isAllowed is false even for the channel that was allowed over mobile data.
        assertFalse(AppContext.instance.sponsorController.isAllowed(true, false, "aula1", false));
    }

    @Test
    public void sponsorPanelTellsWhetherDataIsSponsored() throws Exception {
        JsonObject features = new JsonObject();
        // No channels array here, just the other flag, so the panel's text depends only on the
        // carrier and the network type.
        features.addProperty("other", true);
        features.addProperty("provider", "Vivo");
        features.addProperty("irm_server", "127.0.0.1");
        features.addProperty("mas_server", backend.baseUrl());
        features.addProperty("static_content", backend.baseUrl());
        backend.setSponsor(724, 6, features);
        MyMainActivity main = TestApp.launchMain();
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

        // on the sponsoring carrier's data: without the phone state permission the app can't tell which SIM
        // carries the data, so the panel warns, names the carrier and stays until closed
        shadowOf(phone).setNetworkOperator("72406");
        network(cm, ConnectivityManager.TYPE_MOBILE);
        // main.fragment holds the SponsorDialogFragment; the upper-cased provider name appears in
        // its message.
        waitFor(() -> main.fragment != null && main.fragment.isAdded() && sponsorMessage(main).contains("VIVO"));
        main.fragment.getView().findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(main.fragment.isAdded());
        // Closing the panel removes the fragment and leaves showingPlayer false.
        assertFalse(AppContext.instance.showingPlayer);

        // back on Wi-Fi: sponsoring does not apply
        network(cm, ConnectivityManager.TYPE_WIFI);
        // The same fragment field is added again, now with the Wi-Fi message.
        waitFor(() -> main.fragment.isAdded() && sponsorMessage(main).equals(main.getString(R.string.sponsor_not_active_wifi_message)));

        // another carrier's data, which sponsors nothing
        shadowOf(phone).setNetworkOperator("72410");
        // Operator 72410 has no sponsor registered on the backend, so the panel shows the
        // not-active message.
        network(cm, ConnectivityManager.TYPE_MOBILE);
        waitFor(() -> main.fragment.isAdded() && sponsorMessage(main).equals(main.getString(R.string.sponsor_not_active_message)));
    }

    /** The phone's active network becomes this one: Android sends CONNECTIVITY_CHANGE. */
    private static void network(ConnectivityManager cm, int type) {
        // A connected NetworkInfo of the given type becomes the active one before the broadcast,
        // so receivers that query ConnectivityManager see the new type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---------------------------------------------------------------------------------------
    // web screens
    // ---------------------------------------------------------------------------------------

    @Test
    public void helpOpensWebViewWithJavaScriptBridgeAndWebAccessShowsToken() throws Exception {
        // The settings are written to the database and reloaded before launch, so the web tab and
        // the web access screen read these values.
        ChatDatabase.instance.setStringSetting("web_token_key", "ABC123");
        ChatDatabase.instance.setStringSetting("web_view_url_db_key", backend.baseUrl() + "/web");
        AppContext.instance.settings.loadSettings();
        MyMainActivity main = TestApp.launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebViewActivity.class.getName(), help.getComponent().getClassName());
        MyWebViewActivity web = Robolectric.buildActivity(MyWebViewActivity.class, help).setup().get();
        // Help loads the FAQ address from resources, not the web_view_url setting.
        assertEquals(main.getString(R.string.faq_url), shadowOf(web.webView).getLastLoadedUrl());
        // The page bridge is registered under this name; its getNick returns the logged-in user's
        // nickname.
        Object bridge = shadowOf(web.webView).getJavascriptInterface("myiptvAppInterface");
        assertEquals("ana", ((MyWebViewActivity.AppInterface) bridge).getNick());
        ((MyWebViewActivity.AppInterface) bridge).sendObject("sendLinkToUsers", "{\"href\":\"https://localhost/x\"}");
        assertEquals(MyUserListActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        ((MyWebViewActivity.AppInterface) bridge).close();
        assertTrue(web.isFinishing());

        // the web tab shows the page set for the app
        main.extraNavButton.performClick();
        idle();
        chat.fragment.WebViewFragment tab = (chat.fragment.WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("WEBVIEW_TAG");
        // The web tab fragment loads the URL stored in web_view_url_db_key.
        assertEquals(backend.baseUrl() + "/web", shadowOf(tab.webView).getLastLoadedUrl());
        // a link to an app that is not installed, with no fallback page, opens nothing
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "intent://scan/#Intent;scheme=absent;end");
        idle();
        assertSame(shown, ShadowDialog.getLatestDialog());

        // the drawer's web access entry shows the web token
        main.avatarView.performClick();
        idle();
        assertEquals(View.VISIBLE, main.profileMenu.webAccessButton.getVisibility());
        main.profileMenu.webAccessButton.performClick();
        Intent access = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebAccessActivity.class.getName(), access.getComponent().getClassName());
        WebAccessActivity screen = Robolectric.buildActivity(WebAccessActivity.class, access).setup().get();
        // The token stored as ABC123 is displayed in lower case.
        assertEquals("abc123", ((TextView) screen.findViewById(R.id.txt_token)).getText().toString());

        // the drawer's about entry shows the version and the native engine's ABI; its links open the in-app browser
        main.profileMenu.findViewById(R.id.btn_about).performClick();
        Intent aboutIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        // The version text has the form versionName (versionCode) [abi]; the ABI comes from
        // MyHeartJni.abi.
        assertEquals("1.0 (1) [" + tv.ip.myheart.MyHeartJni.abi + "]", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // links and urls are parallel arrays: button i must open MyWebViewActivity with urls[i] as
        // its HREF extra.
        int[] links = {R.id.btn_privacy, R.id.btn_terms, R.id.btn_help};
        int[] urls = {R.string.privacy_url, R.string.terms_url, R.string.faq_url};
        Intent link = null;
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            link = shadowOf(about).getNextStartedActivity();
            assertEquals(MyWebViewActivity.class.getName(), link.getComponent().getClassName());
            assertEquals(about.getString(urls[i]), link.getStringExtra("HREF"));
        }
        // link holds the intent from the last loop pass, the help button, so this screen loads the
        // FAQ address.
        MyWebViewActivity faq = Robolectric.buildActivity(MyWebViewActivity.class, link).setup().get();
        assertEquals(about.getString(R.string.faq_url), shadowOf(faq.webView).getLastLoadedUrl());
    }

    @Test
    public void proposalInAChatOpensTheMarketplaceAndSendsThePickedProduct() throws Exception {
        // The marketplace token the shop page later reads through getObject.
        ChatDatabase.instance.setStringSetting("mymps_token_key", "mps-tok");
        backend.registerUser("+5511990000002", "bia", "Bia");
        MyMainActivity main = TestApp.launchMain();
        // bia's app sends a proposal as ProposalChatAttachment.toJson builds it
        JsonObject product = new JsonObject();
        product.addProperty("name", "Bola");
        product.addProperty("href", backend.baseUrl() + "/shop/1");
        product.addProperty("price", "R$ 10");
        product.addProperty("image", "");
        JsonObject proposal = new JsonObject();
        proposal.addProperty("type", "text");
        proposal.addProperty("target", "ana");
        proposal.add("proposal", product);
        // The text carries the prefix proposal= followed by the product's JSON, alongside the
        // structured proposal field.
        proposal.addProperty("text", "proposal=" + product);
        backend.sendAs("bia", proposal);
        // The incoming message has been stored once the chat list is no longer empty.
        waitFor(() -> !ChatDatabase.instance.getChatList().isEmpty());
        Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
        PrivateMessageFragment chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get().chatFragment;
        // Each check advances the main looper by 100 ms, so queued loads can fill the message list
        // before proposalRow looks again.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return proposalRow(chat) >= 0;
        });
        int position = proposalRow(chat);
        // The adapter builds the proposal row; its txt_type view shows the price.
        View row = chat.messageAdapter.getView(position, null, chat.chatListView);
        assertEquals("R$ 10", ((TextView) row.findViewById(R.id.txt_type)).getText().toString());
        row.findViewById(R.id.btn_action).performClick();

        // The shop is opened for a result so the chosen product can come back to this chat.
        org.robolectric.shadows.ShadowActivity.IntentForResult shop = shadowOf(chat.getActivity()).getNextStartedActivityForResult();
        assertEquals(MarketplaceWebViewActivity.class.getName(), shop.intent.getComponent().getClassName());
        MarketplaceWebViewActivity market = Robolectric.buildActivity(MarketplaceWebViewActivity.class, shop.intent).setup().get();
        assertEquals(backend.baseUrl() + "/shop/1", shadowOf(market.webView).getLastLoadedUrl());
        // a link to another site opens outside the app; a page of the shop's own host loads here
        android.webkit.WebViewClient client = shadowOf(market.webView).getWebViewClient();
        // A URL on another host returns true and starts an ACTION_VIEW intent; a URL on the shop's
        // host returns false and loads in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(market.webView, "https://other.example.org/promo"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(market).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(market.webView, backend.baseUrl() + "/shop/2"));
        MarketplaceWebViewActivity.MarketplaceInterface page =
                (MarketplaceWebViewActivity.MarketplaceInterface) shadowOf(market.webView).getJavascriptInterface("myiptvAppInterface");
        // getObject("token") returns a JSON string whose token field is the stored marketplace
        // token.
        assertEquals("mps-tok", new org.json.JSONObject(page.getObject("token")).getString("token"));
        // the product the page hands back is sent to bia as a proposal
        page.sendObject("product", "{\"name\":\"Camisa\",\"href\":\"https://localhost/shop/2\",\"price\":\"R$ 50\",\"image\":\"\"}");
        // Handing back a product finishes the marketplace screen with a result.
        idle();
        assertTrue(market.isFinishing());
        // The market's result code and intent are delivered to the chat's activity by hand with
        // receiveResult.
        shadowOf(chat.getActivity()).receiveResult(shop.intent, shadowOf(market).getResultCode(), shadowOf(market).getResultIntent());
        waitFor(() -> {
            // Succeeds once the logged-in user has sent the second user a proposal= text that
            // names the product picked in the shop.
            for (JsonObject m : backend.messagesSentBy("ana")) {
                if (m.has("text") && m.get("text").getAsString().startsWith("proposal=") && m.get("text").getAsString().contains("Camisa")
                        && "bia".equals(m.get("target").getAsString())) return true;
            }
            return false;
        });
    }

    // ---------------------------------------------------------------------------------------
    // tutorial, glass pairing, labs, permissions
    // ---------------------------------------------------------------------------------------

    @Test
    public void glassPairingShowsQrCodeAndServerRefusalShowsItsMessage() throws Exception {
        // With this setting loaded, the drawer offers the glass session entry.
        ChatDatabase.instance.setBoolSetting("has_glass_privileges_key", true);
        AppContext.instance.settings.loadSettings();
        MyMainActivity main = TestApp.launchMain();
        main.avatarView.performClick();
        idle();
        main.profileMenu.findViewById(R.id.btn_create_glass_user).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(CreateGlassSessionActivity.class.getName(), next.getComponent().getClassName());
        CreateGlassSessionActivity glass = Robolectric.buildActivity(CreateGlassSessionActivity.class, next).setup().get();
        glass.createSessionButton.performClick();
        waitFor(() -> glass.qrCodeView.getVisibility() == View.VISIBLE);
        assertEquals(glass.getString(R.string.create_glass_session_message_2), glass.messageText.getText().toString());
        // Pairing registers a second device for the user, so the backend now lists two device ids.
        assertEquals(2, backend.deviceIdsOf("ana").size());

        // a device the server does not know is refused: the refusal's message is shown
        AppContext.instance.servicesController.deviceId = "unknown";
        CreateGlassSessionActivity again = Robolectric.buildActivity(CreateGlassSessionActivity.class, next).setup().get();
        again.createSessionButton.performClick();
        // The button being enabled again marks the failed request as done, so the toast can then
        // be checked.
        waitFor(() -> again.createSessionButton.isEnabled());
        assertEquals(glass.getString(R.string.create_glass_sassion_failed_unauth), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, again.qrCodeView.getVisibility());
    }

    @Test
    public void tenTapsRevealLabsWhichStoresItsCommands() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        main.avatarView.performClick();
        idle();
        View taps = main.profileMenu.findViewById(R.id.labs_click);
        // Nine taps leave the labs entry hidden; the tenth reveals it.
        for (int i = 0; i < 9; i++) taps.performClick();
        assertEquals(View.GONE, main.profileMenu.labsButton.getVisibility());
        taps.performClick();
        assertEquals(View.VISIBLE, main.profileMenu.labsButton.getVisibility());
        main.profileMenu.labsButton.performClick();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.advanced_options_alert_message), shadowOf(warning).getMessage().toString());
        // The warning dialog's positive button is what starts LabsActivity.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(LabsActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<LabsActivity> labs = Robolectric.buildActivity(LabsActivity.class, next).setup();
        labs.get().initCommandSwitch.setChecked(true);
        labs.get().initCommandText.setText("echo hi");
        // Pausing the labs screen saves its fields; loadSettings then rereads them into the
        // settings object.
        labs.pause();
        AppContext.instance.settings.loadSettings();
        assertTrue(AppContext.instance.settings.execOnInit);
        assertEquals("echo hi", AppContext.instance.settings.initCommand);
    }

    @Test
    public void phoneStatePermissionGrantedSendsTheCarrier() throws Exception {
        // The operator is set before launch, so the carrier request after the grant can carry mcc
        // 724.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("72406");
        MyMainActivity main = TestApp.launchMain();
        // The permission prompt fragment is placed in the root container on launch.
        Fragment ask = main.getSupportFragmentManager().findFragmentById(R.id.root);
        assertNotNull(ask);
        ask.getView().findViewById(R.id.btn_continue).performClick();
        idle();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        // Both steps are needed: the shadow grants the permission so later checks see it, and the
        // callback tells the screen the user granted it.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        screen.onRequestPermissionsResult(PermissionActivity.REQ_CODE_PERMISSION_REQUEST,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        // The device request made after the grant includes the carrier's mcc in its query.
        waitFor(() -> {
            JsonObject r = lastRequest("GET", "/device/" + ana[0]);
            return r != null && r.getAsJsonObject("query").has("mcc") && "724".equals(r.getAsJsonObject("query").get("mcc").getAsString());
        });
    }

    @Test
    public void deniedPermissionShowsTheDenyMessage() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        // The audio conference button needs RECORD_AUDIO, so it opens PermissionActivity first.
        main.audioConferenceButton.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        screen.onRequestPermissionsResult(PermissionActivity.REQ_CODE_PERMISSION_REQUEST,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_denied), shadowOf(denied).getMessage().toString());
        // The negative button of the deny dialog finishes the permission screen.
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // Drains every activity start queued on the application; none may open the user list,
        // which would mean the conference went on without the permission.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && MyUserListActivity.class.getName().equals(i.getComponent().getClassName()));
        }
    }

    @Test
    public void tutorialPagesEndWithStartAndCloseIsRemembered() {
        // Built without an intent, and without launching the main screen.
        MyTutorial tutorial = Robolectric.buildActivity(MyTutorial.class).setup().get();
        assertEquals(4, tutorial.pager.getAdapter().getCount());
        tutorial.pager.setCurrentItem(3);
        idle();
        assertEquals("Começar", tutorial.closeButton.getText().toString());
        // Back moves one page back, from index 3 to 2, instead of closing.
        tutorial.onBackPressed();
        assertEquals(2, tutorial.pager.getCurrentItem());
        tutorial.closeButton.performClick();
        assertTrue(tutorial.isFinishing());
        // Closing stores tutorial_viewed in the MyIPTVPrefsFile preferences.
        assertTrue(app().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getBoolean("tutorial_viewed", false));
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        // The Robolectric application that every broadcast and started service or activity in
        // these tests goes through.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks queued on the main looper without moving its clock forward; the drawer loop
     * and the proposal wait advance time with idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /**
     * A tab counts as shown only if its fragment exists, is added and is not hidden; the tag is
     * the failure message.
     */
    private static void assertShown(MyMainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(tag, f.isAdded() && !f.isHidden());
    }

    /**
     * Locked on the message list while scanning it; returns the index of the first message with
     * mediaType 7, or -1 if there is none yet.
     */
    private static int proposalRow(PrivateMessageFragment chat) {
        synchronized (chat.messages) {
            for (int i = 0; i < chat.messages.size(); i++) if (chat.messages.get(i).mediaType == 7) return i;
        }
        return -1;
    }

    /**
     * Throws if the sponsor fragment or its view is null, so callers check isAdded first inside
     * their wait conditions.
     */
    private static String sponsorMessage(MyMainActivity main) {
        SponsorDialogFragment f = main.fragment;
        return ((TextView) f.getView().findViewById(R.id.txt_message)).getText().toString();
    }

    /**
     * Depth-first, pre-order: a view is listed before its children, and children in index order,
     * so the result follows layout order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }


    /**
     * True once any line logged by EngineStub contains the given text.
     */
    private static boolean engineLog(String part) {
        for (String line : tv.ip.myheart.stub.EngineStub.requests()) if (line.contains(part)) return true;
        return false;
    }

    /**
     * Paths must match exactly, so /device/<id>/zero-rating/features is not counted as
     * /device/<id>.
     */
    private int countRequests(String method, String path) {
        int n = 0;
        for (JsonObject r : backend.requests()) {
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().equals(path)) n++;
        }
        return n;
    }

    /**
     * Returns the latest matching request, or null when there is none.
     */
    private JsonObject lastRequest(String method, String path) {
        JsonObject last = null;
        for (JsonObject r : backend.requests()) {
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().equals(path)) last = r;
        }
        return last;
    }
}
