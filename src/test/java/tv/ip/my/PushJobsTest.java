package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.channel.model.CallInvite;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.database.ChatDatabase;
import app.database.SessionManager;
import chat.fragment.ChannelListFragment;
import chat.fragment.PrivateMessageFragment;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.MyImageViewActivity;
import tv.ip.my.activities.MyIncomingCallActivity;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyNotificationListActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUriActivity;
import tv.ip.my.activities.NotificationActivity;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.my.activities.WebChatSettingsActivity;
import tv.ip.school.box.R;

/**
 * Push handling, WebChat, the invites inbox and deep links: the app runs as
 * the user "ana" against the backend stand-in; pushes reach MyFcmListenerService through the push
 * stand-in, as Android hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so tests share nothing through it.
     */
    private BackendStandIn backend;
    /**
     * Each array comes from registerUser. Index 0 is used as the device id in /device/ paths and
     * push targets, and index 1 is the value masToken hashes.
     */
    private String[] ana, bia;

    @Before
    public void setUp() {
        // Must run before registerUser and addUser, since both need a running backend.
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        bia = backend.registerUser("+5511990000002", "bia", "Bia");
        // Signs ana in with her registered pair; loadState then makes AppContext pick up that
        // session before any test touches it.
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
        // refresh does its work asynchronously, so the test polls the backend until the topic
        // derived from appNameId shows up for ana's device.
        waitFor(() -> backend.snsTopicsOf(ana[0]).contains("realm." + AppContext.instance.settings.appNameId));
        AppContext.instance.servicesController.subscribeSnsTopic("news", null);
        waitFor(() -> backend.snsTopicsOf(ana[0]).contains("news"));

        // bia posts to the topic "news", not to ana directly, so the notification can only arrive
        // through the topic subscription made above.
        notifyJoinInvite("news");

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected; a second one from the same push would keep the
        // size off 1 and the wait would never succeed.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Convite", n.extras.getString(android.app.Notification.EXTRA_TITLE));
        // The content intent is read back from the PendingIntent shadow, which shows where a tap
        // on the notification would lead.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MyUriActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("aula1", open.getData().getQueryParameter("channel"));
        CallInvite invite = findInvite("aula1");
        // The stored invite keeps the mode the app gave to a join invite, along with the sender as
        // its source.
        assertEquals(6, invite.callMode);
        assertEquals("bia", invite.source);
    }

    @Test
    public void callPushRingsAndUnknownPushSyncs() throws Exception {
        // Builds a call message aimed at ana alone, with audio_only set and sent stamped with the
        // current time.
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
        // The incoming call screen is expected to be the first activity the app started after the
        // call arrived.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MyIncomingCallActivity.class.getName(), started.getComponent().getClassName());

        // Taken before the push so that only requests made in reaction to it are counted; it must
        // stay effectively final for the lambda below.
        int before = countRequests("GET", "/device/" + ana[0]);
        Map<String, String> unknown = new LinkedHashMap<>();
        // The push header names a type the other tests never use, and the test expects the app to
        // react by fetching the device record again.
        unknown.put("push", "{\"type\":\"follow\",\"sequence\":\"900\",\"id\":\"900\",\"ts\":1}");
        unknown.put("source", "bia");
        backend.pushTo(ana[0], unknown);
        waitFor(() -> countRequests("GET", "/device/" + ana[0]) > before);
    }

    @Test
    public void webChatCommandIsAnsweredToTheWebServer() throws Exception {
        WebChatSettingsActivity settings = Robolectric.buildActivity(WebChatSettingsActivity.class).setup().get();
        // Turns WebChat on through the settings switch, as the user would; the assertion checks
        // that the tap reached the shared settings.
        settings.chatEnabledSwitch.performClick();
        assertTrue(AppContext.instance.settings.webchatEnabled);

        // The backend opens a session for ana's device on socket ws-1 and returns the code that
        // the hello command must carry.
        String code = backend.openWebChatSession(ana[0], "ws-1");
        JsonObject command = new JsonObject();
        command.addProperty("action", "hello");
        command.addProperty("code", code);
        command.addProperty("webSocket", "ws-1");
        command.addProperty("webserver", backend.webChatUrl());
        // pushSeq is expected to come back unchanged in the app's answer.
        command.addProperty("pushSeq", 7);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("push", "{\"type\":\"webchat\",\"sequence\":\"901\",\"id\":\"901\",\"ts\":1}");
        // The push map carries the command as a JSON string under "data", next to the push header
        // of type webchat.
        push.put("data", command.toString());
        backend.pushTo(ana[0], push);

        // The app posts its answer to the webserver URL given in the command, and the backend
        // records what it receives there.
        waitFor(() -> !backend.webChatCommands().isEmpty());
        JsonObject sent = backend.webChatCommands().get(0);
        assertEquals("hello", sent.get("action").getAsString());
        assertEquals(code, sent.get("code").getAsString());
        assertEquals(7, sent.get("pushSeq").getAsLong());
        assertTrue(AppContext.instance.webChatController.hasSession());
    }

    /** While a web session is paired, bia's new message is mirrored to the web page (sendMsg with its text). */
    @Test
    public void newMessageIsMirroredToThePairedWebPage() throws Exception {
        launchMain();
        // WebChat has to be enabled before the hello push, as in the test above.
        Robolectric.buildActivity(WebChatSettingsActivity.class).setup().get().chatEnabledSwitch.performClick();
        JsonObject hello = new JsonObject();
        hello.addProperty("action", "hello");
        hello.addProperty("code", backend.openWebChatSession(ana[0], "ws-2"));
        hello.addProperty("webSocket", "ws-2");
        hello.addProperty("webserver", backend.webChatUrl());
        Map<String, String> push = new LinkedHashMap<>();
        push.put("push", "{\"type\":\"webchat\",\"sequence\":\"902\",\"id\":\"902\",\"ts\":1}");
        push.put("data", hello.toString());
        backend.pushTo(ana[0], push);
        // Pairing has finished only once the controller reports a session; the message below is
        // sent after that so it can be mirrored.
        waitFor(() -> AppContext.instance.webChatController.hasSession());

        JsonObject m = new JsonObject();
        m.addProperty("type", "text");
        m.addProperty("target", "ana");
        m.addProperty("text", "Viu o recado da professora?");
        backend.sendAs("bia", m);
        // Other commands may reach the web server as well, so the wait looks for any sendMsg whose
        // JSON contains the text.
        waitFor(() -> backend.webChatCommands().stream().anyMatch(c -> "sendMsg".equals(c.get("action").getAsString())
                && c.toString().contains("Viu o recado da professora?")));
    }

    /** A picture the paired web page sends to bia is kept once, and shows once in ana's chat with bia. */
    @Test
    public void pictureFromThePairedWebPageShowsOnceInTheChat() throws Exception {
        MyMainActivity main = launchMain();
        JsonObject hello = new JsonObject();
        hello.addProperty("target", "ana");
        hello.addProperty("text", "Oi");
        // A first message from bia creates the chat with her, so the chat list is no longer empty
        // and the picture joins an existing conversation.
        backend.sendAs("bia", hello);
        waitFor(() -> !ChatDatabase.instance.getChatList().isEmpty());
        Robolectric.buildActivity(WebChatSettingsActivity.class).setup().get().chatEnabledSwitch.performClick();
        JsonObject picture = new JsonObject();
        picture.addProperty("action", "sendMsg");
        picture.addProperty("code", backend.openWebChatSession(ana[0], "ws-3"));
        picture.addProperty("webSocket", "ws-3");
        picture.addProperty("webserver", backend.webChatUrl());
        picture.addProperty("target", "bia");
        picture.addProperty("type", 3);
        picture.addProperty("file_url", backend.baseUrl() + "/praia.jpg");
        Map<String, String> push = new LinkedHashMap<>();
        push.put("push", "{\"type\":\"webchat\",\"sequence\":\"903\",\"id\":\"903\",\"ts\":1}");
        push.put("data", picture.toString());
        backend.pushTo(ana[0], push);
        // pendingSeqs filling up shows the app has taken in the web page's sendMsg; the chat is
        // opened only after that.
        waitFor(() -> !AppContext.instance.webChatController.pendingSeqs.isEmpty());

        PrivateMessageFragment chat = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia")).setup().get().chatFragment;
        idle();
        // Two messages are expected: bia's greeting at index 0 and the picture at index 1, flagged
        // as coming from the web page.
        assertEquals(2, chat.messages.size());
        assertTrue(chat.messages.get(1).fromWebChat);
    }

    @Test
    public void inboxListsInvitesAndDeepLinkOpensTheApp() {
        CallInvite invite = new CallInvite();
        invite.callId = "inv-1";
        invite.source = "bia";
        invite.channel = "bia-x2-c";
        invite.callMode = 2;
        invite.timestamp = System.currentTimeMillis();
        // The invite is written straight to the database, without any push, so the inbox is tested
        // on its own.
        ChatDatabase.instance.insertInvite(invite);
        MyNotificationListActivity inbox = Robolectric.buildActivity(MyNotificationListActivity.class).setup().get();
        idle();
        ListView list = inbox.findViewById(R.id.list_view);
        // The adapter must show every stored invite, not only the one inserted here.
        assertEquals(ChatDatabase.instance.getInvites().size(), list.getAdapter().getCount());
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list is scanned, not read at a fixed index, because its order is not checked
            // here.
            listed |= "inv-1".equals(((CallInvite) list.getAdapter().getItem(i)).callId);
        }
        assertTrue(listed);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myiptv://privmsg?target=bia"));
        MyUriActivity uri = Robolectric.buildActivity(MyUriActivity.class, link).setup().get();
        // MyUriActivity is expected to hand off and finish at once.
        assertTrue(uri.isFinishing());
        // The deep link's target is left in shared preferences, where code started later can pick
        // it up.
        assertEquals("bia", app().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getString("open_privmsg", null));
        Intent next = shadowOf(uri).getNextStartedActivity();
        assertEquals(MyInitActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A picture bia sent, once downloaded in ana's chat, opens full screen in the viewer when tapped. */
    @Test
    public void tappingAReceivedPictureOpensTheViewer() throws Exception {
        MyMainActivity main = launchMain();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Writes a blank 24x16 JPEG with the JVM's ImageIO; its size is checked again once the
        // viewer draws it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        JsonObject picture = new JsonObject();
        picture.addProperty("target", "ana");
        // The picture is uploaded as bia's device first, and the message then only refers to it by
        // the returned file_id.
        picture.addProperty("file_id", upload(bia, "praia.jpg", jpeg.toByteArray()));
        backend.sendAs("bia", picture);
        waitFor(() -> !ChatDatabase.instance.getChatList().isEmpty());
        PrivateMessageFragment chat = Robolectric.buildActivity(MyPrivateMessageActivity.class,
                new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia")).setup().get().chatFragment;
        waitFor(() -> incomingPicture(chat) != null);
        ChatMessage received = incomingPicture(chat);
        int position = chat.messages.indexOf(received);
        // The download button is pressed only after storage permissions are granted, so the click
        // runs with them in place.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // getView builds a fresh row for the message's position, and clicking its button acts on
        // that message.
        chat.messageAdapter.getView(position, null, chat.chatListView).findViewById(R.id.btn_download).performClick();
        // received is the same object the fragment holds, so the flag set by the finished download
        // becomes visible here.
        waitFor(() -> received.mediaDownloaded);

        chat.messageAdapter.getView(position, null, chat.chatListView).findViewById(R.id.img_thumb).performClick();
        MyImageViewActivity viewer = Robolectric.buildActivity(MyImageViewActivity.class, nextStarted(MyImageViewActivity.class)).setup().get();
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, viewer.zoomImageView.getVisibility());
        Bitmap[] shown = new Bitmap[1];
        // This Canvas subclass only records the bitmap given to drawBitmap(Bitmap, Matrix, Paint).
        // If the view draws through another overload, shown[0] stays null and the size checks
        // fail.
        viewer.zoomImageView.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                shown[0] = bitmap;
            }
        });
        // 24 by 16 matches the JPEG written above, so the viewer drew the picture at its stored
        // size.
        assertEquals(24, shown[0].getWidth());
        assertEquals(16, shown[0].getHeight());
    }

    /** A channel invite that came by push is listed in the inbox opened from the main menu; tapped, it shows its text, and its button opens the channel. */
    @Test
    public void inboxNoticeShowsItsDetailsAndOpensTheChannel() throws Exception {
        MyMainActivity main = launchMain();
        String realm = "realm." + AppContext.instance.settings.appNameId;
        // The main screen subscribes the realm topic on its own; the invite is sent only once that
        // subscription exists.
        waitFor(() -> backend.snsTopicsOf(ana[0]).contains(realm));
        notifyJoinInvite(realm);
        waitFor(() -> findInvite("aula1") != null);

        ListView list = openInbox(main);
        // Row 0 is expected to be this invite, the only one created in this test.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Convite", ((TextView) row.findViewById(R.id.listText)).getText().toString());
        assertEquals("Entre na aula", ((TextView) row.findViewById(R.id.listSubText)).getText().toString());
        // Clicking the row starts NotificationActivity, which is picked up from the started
        // intents below.
        list.performItemClick(row, 0, 0);

        NotificationActivity details = Robolectric.buildActivity(NotificationActivity.class, nextStarted(NotificationActivity.class)).setup().get();
        assertEquals("Convite", ((TextView) details.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Entre na aula", ((TextView) details.findViewById(R.id.txt_message)).getText().toString());
        TextView action = details.findViewById(R.id.action_btn);
        assertEquals(View.VISIBLE, details.findViewById(R.id.action_view).getVisibility());
        assertEquals("Acessar canal", action.getText().toString());
        action.performClick();
        assertTrue(details.isFinishing());
        // The action button starts the channel screen with the invite's target channel.
        assertEquals("aula1", nextStarted(VideoActivity2.class).getStringExtra("EXTRA_CHANNEL"));
        // The invite's password is kept under last_password in shared preferences.
        assertEquals("pw1", app().getSharedPreferences("MyIPTVPrefsFile", Context.MODE_PRIVATE).getString("last_password", null));
    }

    /** Rule: a live channel's push is listed in the inbox with the channel's topic. */
    @Test
    public void liveChannelPushIsListedWithItsTopic() throws Exception {
        MyMainActivity main = launchMain();
        Map<String, String> live = new LinkedHashMap<>();
        // A push of type activity carries the channel and its topic as extra keys. findInvite is
        // keyed by channel, so the wait succeeds once it is stored as an invite.
        live.put("push", "{\"type\":\"activity\",\"sequence\":\"902\",\"id\":\"902\",\"ts\":1}");
        live.put("source", "bia");
        live.put("channel", "fisica");
        live.put("topic", "Física ao vivo");
        backend.pushTo(ana[0], live);
        waitFor(() -> findInvite("fisica") != null);
        ListView list = openInbox(main);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Física ao vivo", ((TextView) row.findViewById(R.id.listSubText)).getText().toString());
    }

    /** On the channel screen the topic icon subscribes ana to the channel's push topic, tinted while she follows it; tapped again and confirmed, it unsubscribes. */
    @Test
    public void topicIconTogglesTheChannelsPushTopic() throws Exception {
        backend.addChannel("fisica", "bia");
        MyMainActivity main = launchMain();
        RecyclerView channels = null;
        // Takes the channel list from the ChannelListFragment among the main screen's fragments;
        // if several match, the last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelListFragment) channels = f.getView().findViewById(R.id.list_view);
        }
        // Copied into an effectively final variable so the lambdas below can use it; channels
        // itself is assigned in the loop.
        RecyclerView list = channels;
        waitFor(() -> rowWithText(list, "#fisica") != null);
        rowWithText(list, "#fisica").findViewById(R.id.click_view).performClick();
        idle();
        VideoActivity2 video = Robolectric.buildActivity(VideoActivity2.class, nextStarted(VideoActivity2.class)).setup().get();
        // Topic name built from the app's appNameId and the channel name; the backend is checked
        // for exactly this string.
        String key = "channel." + AppContext.instance.settings.appNameId + ".fisica";
        // Before any tap the icon is tinted white, which is the not-following state.
        assertEquals(tint(video, R.color.white), video.topicIcon.getColorFilter());

        video.topicIcon.performClick();
        // Subscribing is asynchronous, so the wait covers both the backend topic and the accent
        // tint.
        waitFor(() -> backend.snsTopicsOf(ana[0]).contains(key) && tint(video, R.color.accentColor).equals(video.topicIcon.getColorFilter()));

        video.topicIcon.performClick();
        // A second tap does not unsubscribe at once; it first asks for confirmation in a dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(video.getString(R.string.unsubscribe_channel_topic_dialog_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !backend.snsTopicsOf(ana[0]).contains(key) && tint(video, R.color.white).equals(video.topicIcon.getColorFilter()));
        // After confirmation the local settings must drop the topic too, not only the backend.
        assertFalse(AppContext.instance.settings.isSubscribed(key));
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        // The Robolectric application that every helper uses for shadows and preferences.
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work finishes before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static MyMainActivity launchMain() throws Exception {
        // Starts from the package's launcher intent, so whichever activity the manifest declares
        // as launcher is the one started.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Setting up the launcher activity is expected to start MyMainActivity, which nextStarted
        // checks and pops from the queue.
        Activity init = Robolectric.buildActivity(type, intent).setup().get();
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, nextStarted(MyMainActivity.class)).setup().get();
        idle();
        return main;
    }

    /** The inbox, as the main screen's menu opens it, with its list loaded. */
    private static ListView openInbox(MyMainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_notifications);
        MyNotificationListActivity inbox = Robolectric.buildActivity(MyNotificationListActivity.class, nextStarted(MyNotificationListActivity.class)).setup().get();
        // Moves the looper clock forward by 300 ms, so work posted with a delay up to that long
        // runs before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return inbox.findViewById(R.id.list_view);
    }

    /** The next activity the app started, which must be of the given type. */
    private static Intent nextStarted(Class<? extends Activity> type) {
        // Each call takes one intent off the shadow's queue. Two calls in a row therefore see two
        // different starts, and null when nothing is left.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ChatMessage incomingPicture(PrivateMessageFragment fragment) {
        // Holds the list's monitor while iterating, so code that also locks the list cannot change
        // it during the scan.
        synchronized (fragment.messages) {
            // Returns the first incoming message with mediaType 1, or null when none exists yet,
            // which lets waitFor poll it.
            for (ChatMessage m : fragment.messages) if (!m.isOutgoing() && m.mediaType == 1) return m;
        }
        return null;
    }

    private static View rowWithText(RecyclerView list, String text) {
        // Measuring and laying out at 1080 by 4000 pixels makes the RecyclerView bind its rows as
        // children. Only rows that fit in that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // Recursive depth-first search: a TextView matches when its characters equal text exactly,
        // and a ViewGroup matches when any descendant does.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static PorterDuffColorFilter tint(Activity screen, int color) {
        // Builds the filter the icon is expected to have: the resolved colour with SRC_ATOP. The
        // comparisons rely on PorterDuffColorFilter equality by colour and mode.
        return new PorterDuffColorFilter(AppContext.resolveColor(screen, color), PorterDuff.Mode.SRC_ATOP);
    }

    /** Uploads a file as the given device does (POST /device/{id}/file) and returns its id. */
    private String upload(String[] device, String name, byte[] data) throws Exception {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(data, MediaType.get("image/jpeg"))).build();
        // The multipart field is named "file" and typed image/jpeg. The mas_token query signs the
        // request as the given device.
        Request request = new Request.Builder().url(backend.baseUrl() + "/device/" + device[0] + "/file?mas_token=" + masToken(device)).post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Reads the "id" field of the JSON reply; try-with-resources closes the response
            // afterwards.
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("id").getAsString();
        }
    }

    private static CallInvite findInvite(String channel) {
        // Linear scan of all stored invites, returning the first with that channel or null.
        for (CallInvite i : ChatDatabase.instance.getInvites()) if (channel.equals(i.channel)) return i;
        return null;
    }

    private int countRequests(String method, String path) {
        int n = 0;
        for (JsonObject r : backend.requests()) {
            // Counts requests recorded by the backend whose method and path both match exactly.
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().equals(path)) n++;
        }
        return n;
    }

    private static String masToken(String[] device) throws Exception {
        // Hashes the device's second element with SHA-1, giving 20 bytes, and writes them as 40
        // upper-case hex digits. For Byte, %02X formats the unsigned value, so a byte of -1 gives
        // FF.
        byte[] d = MessageDigest.getInstance("SHA-1").digest(device[1].getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : d) hex.append(String.format("%02X", b));
        // Token format is "sha1:", the device id, a colon and the hex digest.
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
        // Fails the test unless the backend answers 200, so a rejected token or body shows up
        // here.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** bia's push to a topic: an invite (action join) to the channel aula1 with its password. */
    private void notifyJoinInvite(String topic) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("action", "join");
        message.addProperty("target", "aula1");
        message.addProperty("password", "pw1");
        message.addProperty("title", "Convite");
        message.addProperty("text", "Entre na aula");
        JsonObject body = new JsonObject();
        body.addProperty("topic", topic);
        body.add("message", message);
        // Posted with bia's token, so the backend sees bia as the sender of the topic
        // notification.
        post("/sns/topic/notify?mas_token=" + masToken(bia), body);
    }

}
