package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.channel.model.CallInvite;
import app.chat.AppContext;
import app.database.ChatDatabase;
import app.database.SessionManager;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyUriActivity;
import tv.ip.my.activities.WebChatSettingsActivity;
import tv.ip.school.box.R;

/**
 * Push handling (J18), WebChat (J20), the invites inbox (J16) and deep links (J17): the app runs as
 * the user "ana" against the backend stand-in; pushes reach MyFcmListenerService through the push
 * stand-in, as Android hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private BackendStandIn backend;
    private String[] ana, bia;

    @Before
    public void setUp() {
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        bia = backend.registerUser("+5511990000002", "bia", "Bia");
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        AppContext.instance.loadState();
    }

    @After
    public void tearDown() {
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void snsJoinInviteIsStoredAndNotified() throws Exception {
        // the main screen asks for the push topics, and the app's realm topic is subscribed; ana
        // also follows the topic "news"
        AppContext.instance.pushManager.refresh(false);
        waitFor(() -> backend.snsTopicsOf(ana[0]).contains("realm." + AppContext.instance.settings.appNameId));
        AppContext.instance.servicesController.subscribeSnsTopic("news", null);
        waitFor(() -> backend.snsTopicsOf(ana[0]).contains("news"));

        JsonObject message = new JsonObject();
        message.addProperty("action", "join");
        message.addProperty("target", "aula1");
        message.addProperty("password", "pw1");
        message.addProperty("title", "Convite");
        message.addProperty("text", "Entre na aula");
        JsonObject body = new JsonObject();
        body.addProperty("topic", "news");
        body.add("message", message);
        post("/sns/topic/notify?mas_token=" + masToken(bia), body);

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Convite", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MyUriActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("aula1", open.getData().getQueryParameter("channel"));
        CallInvite invite = findInvite("aula1");
        assertEquals(6, invite.callMode);
        assertEquals("bia", invite.source);
    }

    @Test
    public void callPushRingsAndUnknownPushSyncs() throws Exception {
        JsonObject call = new JsonObject();
        call.addProperty("type", "call");
        JsonArray targets = new JsonArray();
        targets.add("ana");
        call.add("targets", targets);
        call.addProperty("channel", "bia-x1-c");
        call.addProperty("password", "p1");
        call.addProperty("topic", "");
        call.addProperty("audio_only", true);
        call.addProperty("sent", System.currentTimeMillis());
        backend.sendAs("bia", call);
        waitFor(() -> findInvite("bia-x1-c") != null);
        assertEquals(2, findInvite("bia-x1-c").callMode);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MyIncomingCallActivity.class.getName(), started.getComponent().getClassName());

        int before = countRequests("GET", "/device/" + ana[0]);
        Map<String, String> unknown = new LinkedHashMap<>();
        unknown.put("push", "{\"type\":\"follow\",\"sequence\":\"900\",\"id\":\"900\",\"ts\":1}");
        unknown.put("source", "bia");
        backend.pushTo(ana[0], unknown);
        waitFor(() -> countRequests("GET", "/device/" + ana[0]) > before);
    }

    @Test
    public void webChatCommandIsAnsweredToTheWebServer() throws Exception {
        WebChatSettingsActivity settings = Robolectric.buildActivity(WebChatSettingsActivity.class).setup().get();
        settings.chatEnabledSwitch.performClick();
        assertTrue(AppContext.instance.settings.webchatEnabled);

        String code = backend.openWebChatSession(ana[0], "ws-1");
        JsonObject command = new JsonObject();
        command.addProperty("action", "hello");
        command.addProperty("code", code);
        command.addProperty("webSocket", "ws-1");
        command.addProperty("webserver", backend.webChatUrl());
        command.addProperty("pushSeq", 7);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("push", "{\"type\":\"webchat\",\"sequence\":\"901\",\"id\":\"901\",\"ts\":1}");
        push.put("data", command.toString());
        backend.pushTo(ana[0], push);

        waitFor(() -> !backend.webChatCommands().isEmpty());
        JsonObject sent = backend.webChatCommands().get(0);
        assertEquals("hello", sent.get("action").getAsString());
        assertEquals(code, sent.get("code").getAsString());
        assertEquals(7, sent.get("pushSeq").getAsLong());
        assertTrue(AppContext.instance.webChatController.hasSession());
    }

    @Test
    public void inboxListsInvitesAndDeepLinkOpensTheApp() {
        CallInvite invite = new CallInvite();
        invite.callId = "inv-1";
        invite.source = "bia";
        invite.channel = "bia-x2-c";
        invite.callMode = 2;
        invite.timestamp = System.currentTimeMillis();
        ChatDatabase.instance.insertInvite(invite);
        MyNotificationListActivity inbox = Robolectric.buildActivity(MyNotificationListActivity.class).setup().get();
        idle();
        ListView list = inbox.findViewById(R.id.list_view);
        assertEquals(ChatDatabase.instance.getInvites().size(), list.getAdapter().getCount());
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= "inv-1".equals(((CallInvite) list.getAdapter().getItem(i)).callId);
        }
        assertTrue(listed);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myiptv://privmsg?target=bia"));
        MyUriActivity uri = Robolectric.buildActivity(MyUriActivity.class, link).setup().get();
        assertTrue(uri.isFinishing());
        assertEquals("bia", app().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getString("open_privmsg", null));
        Intent next = shadowOf(uri).getNextStartedActivity();
        assertEquals(MyInitActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static CallInvite findInvite(String channel) {
        for (CallInvite i : ChatDatabase.instance.getInvites()) if (channel.equals(i.channel)) return i;
        return null;
    }

    private int countRequests(String method, String path) {
        int n = 0;
        for (JsonObject r : backend.requests()) {
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().equals(path)) n++;
        }
        return n;
    }

    private static String masToken(String[] device) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(device[1].getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02X", b));
        return "sha1:" + device[0] + ":" + hex;
    }

    private void post(String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
