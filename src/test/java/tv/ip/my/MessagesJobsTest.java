package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.chat.UserAccount;
import app.core.engine.EngineCallback;
import app.database.ChatDatabase;
import app.media.Notification;
import chat.fragment.ConversationListFragment;
import chat.fragment.PrivateMessageFragment;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.MyConversationListActivity;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyPrivateMessageActivity;
import tv.ip.my.activities.MyUriActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.school.box.R;

/**
 * Conversations, private messages with receipts and attachments and push tokens:
 * the app runs from its launcher as "ana" against the backend stand-in; "bia" is the other user,
 * whose messages the stand-in sends and pushes to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    /**
     * Set fresh in each setUp and stopped in tearDown; every helper reads its logs, so one test's
     * traffic never shows up in another's.
     */
    private BackendStandIn backend;
    private String[] ana;

    @Before
    public void setUp() {
        backend = TestApp.startBackend();
        // Registration must come before the UserAccount below, which takes ana's returned values.
        ana = backend.registerUser("+5511990000011", "ana", "Ana");
        // bia gets an account too, so messages sent as her and sent to her name a known user.
        backend.registerUser("+5511990000012", "bia", "Bia");
        // The instance is not kept, so only what its constructor does matters to the tests that
        // follow.
        new UserAccount("ana", ana[0], ana[1], "55", "11990000011", false, true);
    }

    @After
    public void tearDown() {
        backend.stop();
        TestApp.endProcess();
    }

    /** bia's message is listed in the conversations tab; ana opens it, answers, and bia's next message is read. */
    @Test
    public void messageIsListedAnsweredAndRead() throws Exception {
        // Starts the app from its launcher and returns the main screen, already logged in as ana.
        MyMainActivity main = TestApp.launchMain();
        main.conversationNavButton.performClick();
        // The tab switch is a fragment transaction; idling lets it commit before the fragment is
        // looked up by tag.
        idle();
        ConversationListFragment tab = (ConversationListFragment) main.getSupportFragmentManager().findFragmentByTag("CONVERSATION_LIST_TAG");
        assertNotNull(tab);

        sendAsBia("Oi Ana");
        // Exactly one row, since bia is ana's only peer.
        waitFor(() -> tab.adapter.getCount() == 1);
        // A null convertView makes the adapter inflate and bind a new row for position 0 without
        // any layout pass.
        View row = tab.adapter.getView(0, null, tab.listView);
        assertEquals("bia", ((TextView) row.findViewById(R.id.listText)).getText().toString());
        assertEquals("Oi Ana", ((TextView) row.findViewById(R.id.listSubText)).getText().toString());
        // an invite's Confirm and Delete are not part of a conversation row
        assertEquals(View.GONE, ((View) row.findViewById(R.id.btn_confirm).getParent()).getVisibility());

        // Robolectric only records the activity the click starts, so the test reads the intent
        // back and builds that chat itself.
        tab.listView.performItemClick(row, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), open.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get();
        idle();
        PrivateMessageFragment fragment = chat.chatFragment;
        assertTrue(hasMessage(fragment, "Oi Ana"));

        fragment.messageInput.setText("Oi Bia");
        fragment.sendButton.performClick();
        waitFor(() -> sentText("ana", "Oi Bia") != null);
        assertEquals("bia", sentText("ana", "Oi Bia").get("target").getAsString());
        assertTrue(hasMessage(fragment, "Oi Bia"));

        // a message arriving while the chat is open is shown and confirmed as read to the server
        JsonObject second = sendAsBia("Tudo bem?");
        waitFor(() -> hasMessage(fragment, "Tudo bem?"));
        String seq = second.get("id").getAsString();
        // The receipt is stored per user under the message, so this waits for ana's entry to
        // become "read".
        waitFor(() -> "read".equals(receiptOf(seq, "ana")));
    }

    /** With bia's 52 messages read, the chat opens on the newest 50; after one more comes in live, the older page brings just the first two. */
    @Test
    public void olderPageOfAChatFollowsAMessageThatCameInLive() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        // 52 messages are two more than the 50 a chat loads when it opens.
        for (int i = 1; i <= 52; i++) sendAsBia("linha " + i);
        // All 52 must be stored and counted as pending for bia before the chat is opened.
        waitFor(() -> ChatDatabase.instance.countPendingMessagesForUser("bia") == 52);
        Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
        org.robolectric.android.controller.ActivityController<MyPrivateMessageActivity> first =
                Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup();
        // The first opening shows all 52 and brings the pending count to 0; the second opening
        // then starts from messages already read.
        waitFor(() -> first.get().chatFragment.messages.size() == 52 && ChatDatabase.instance.countPendingMessagesForUser("bia") == 0);
        // The first chat is torn down so the second one loads from stored state alone.
        first.pause().stop().destroy();

        PrivateMessageFragment fragment = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get().chatFragment;
        // The newest 50 of 52, so linha 3 to linha 52.
        waitFor(() -> fragment.messages.size() == 50);
        sendAsBia("nova");
        // Now 51 are loaded: linha 3 to linha 52 plus "nova".
        waitFor(() -> hasMessage(fragment, "nova"));
        fragment.refreshMessages(false, false); // what scrolling to the top runs
        // 51 loaded plus linha 1 and linha 2 from the older page makes 53; the older page goes in
        // front.
        assertEquals(53, fragment.messages.size());
        assertEquals("linha 1", fragment.messages.get(0).message);
        // Checking indexes 2 and 3 catches an older page that repeats linha 3 or one that leaves
        // out linha 2, as a page offset off by the live message would.
        assertEquals("linha 3", fragment.messages.get(2).message);
        assertEquals("linha 4", fragment.messages.get(3).message);
    }

    /** bia's two messages show "2" on her row; once ana has opened the chat and read them, the badge is gone. */
    @Test
    public void readingAChatClearsItsUnreadCount() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        main.conversationNavButton.performClick();
        idle();
        ConversationListFragment tab = (ConversationListFragment) main.getSupportFragmentManager().findFragmentByTag("CONVERSATION_LIST_TAG");
        sendAsBia("Oi Ana");
        sendAsBia("Tudo bem?");
        // Waits for both the single row and its badge reading "2", as the two messages can arrive
        // in separate list reloads.
        waitFor(() -> tab.adapter.getCount() == 1 && "2".equals(badgeOf(tab)));

        tab.listView.performItemClick(tab.adapter.getView(0, null, tab.listView), 0, 0);
        // The main screen is paused while the chat covers it and resumed after, so its resume is
        // what refreshes the list.
        TestApp.mainScreen.pause();
        org.robolectric.android.controller.ActivityController<MyPrivateMessageActivity> chat =
                Robolectric.buildActivity(MyPrivateMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> hasMessage(chat.get().chatFragment, "Oi Ana") && hasMessage(chat.get().chatFragment, "Tudo bem?"));
        chat.get().onBackPressed();
        // The chat controller is closed completely before the main screen resumes.
        chat.pause().stop().destroy();
        TestApp.mainScreen.resume();
        // badgeOf returns null once the badge view is no longer visible.
        waitFor(() -> badgeOf(tab) == null);
        // The row's subtitle shows the newest of the two messages.
        assertEquals("Tudo bem?", ((TextView) tab.adapter.getView(0, null, tab.listView).findViewById(R.id.listSubText)).getText().toString());
    }

    /** ana's message shows as sent on the server's ack, then as read when bia's app sends its read receipt. */
    @Test
    public void sentMessageShowsAsReadWhenBiaReadsIt() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        sendAsBia("Oi Ana");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
        PrivateMessageFragment fragment = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get().chatFragment;
        fragment.messageInput.setText("Leu?");
        fragment.sendButton.performClick();
        waitFor(() -> sentText("ana", "Leu?") != null);
        // ana's new message is the last in the list; its position is kept to render its row later.
        int position = fragment.messages.size() - 1;
        ChatMessage sent = fragment.messages.get(position);
        assertEquals("Leu?", sent.message);
        // status holds an int, so it is compared to the enum's ordinal.
        waitFor(() -> sent.status == Notification.NotificationStatus.NOTIFICATION_STATUS_SENT.ordinal());

        // bia's app: its message's sourceId is the "sequence" the server hands it (ChatMessage.fromJson); reading the
        // message it sends "PRIVMSGREADACK <sourceId>" to ana (AppContext.sendMessageStatus) through the realtime server
        long sourceId = Long.parseLong(sentText("ana", "Leu?").get("sequence").getAsString());
        // A dynamic proxy answers false to boolean methods and null to the rest; a null for any
        // other primitive return type would throw NullPointerException on unboxing, so this holds
        // only while EngineCallback's other methods return void or objects.
        EngineCallback quiet = (EngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EngineCallback.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        MyHeartEngine biaApp = new MyHeartEngine(app(), quiet, false);
        biaApp.start("127.0.0.1", 0, "bia", "x", "", 0, 0, 0, true, false, "", false, false);
        waitFor(() -> AppContext.instance.connected);
        // Locale.ENGLISH keeps the sequence in ASCII digits whatever the default locale is; the
        // target is the nickname AppContext holds, ana's.
        biaApp.engine.sendPrivateMessage(String.format(Locale.ENGLISH, "%s %d", "PRIVMSGREADACK", sourceId)
                .getBytes(StandardCharsets.UTF_8), AppContext.instance.getNickname(), false);

        // The receipt reaches the same ChatMessage object the fragment shows, so its status
        // changes in place.
        waitFor(() -> sent.status == Notification.NotificationStatus.NOTIFICATION_STATUS_READ.ordinal());
        View row = fragment.messageAdapter.getView(position, null, fragment.chatListView);
        // A read message shows only the read icon, not the server-received one.
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_status_read).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.icon_status_srv_rcv).getVisibility());
        // The new status is also stored, found again by the message's sequence.
        assertEquals(sent.status, app.database.ChatDatabase.instance.getPrivateMessageBySeq(sent.sequence).status);
    }

    /** Deleting a conversation removes it from the list and clears it on the server. */
    @Test
    public void deletingAConversationRemovesIt() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        sendAsBia("Apaga isto");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());

        // Conversations are also shown by their own activity; the test deletes from there.
        MyConversationListActivity list = Robolectric.buildActivity(MyConversationListActivity.class,
                new Intent(main, MyConversationListActivity.class)).setup().get();
        ConversationListFragment fragment = list.conversationAdapter;
        // The adapter can still be null while the list loads, so it is checked before its count.
        waitFor(() -> fragment.adapter != null && fragment.adapter.getCount() == 1);
        ListView listView = fragment.listView;
        // getChildAt only returns rows that have been laid out, so the list is measured and laid
        // out at a fixed 480 by 800 first.
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 800);
        View row = listView.getChildAt(0);
        // Robolectric shows the row's context menu as an AlertDialog, read back through
        // ShadowDialog.
        listView.showContextMenuForChild(row);
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Excluir conversa", menu.getListView().getAdapter().getItem(0).toString());
        // The first item opens a confirmation dialog, which replaces the menu as the latest
        // dialog.
        shadowOf(menu).clickOnItem(0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deseja realmente excluir a conversa selecionada?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> fragment.adapter.getCount() == 0);
        waitFor(() -> backend.pendingFor(ana[0]).isEmpty() && hasRequest("DELETE", "/device/" + ana[0] + "/message", "with", "bia"));
    }

    /** A picked picture is uploaded and sent to bia; the picture bia sends back is downloaded from its row. */
    @Test
    public void pictureIsUploadedSentAndDownloaded() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        sendAsBia("Manda foto");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get();
        PrivateMessageFragment fragment = chat.chatFragment;
        // The picture is written to the app's cache dir with ImageIO, which runs on the desktop
        // JVM Robolectric uses.
        File picture = new File(app().getCacheDir(), "foto.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Feeds the fragment the result a picker would return, here with request code 1 and the
        // mime type as an extra.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)).putExtra("mime", "image/jpeg"));

        // mediaSentTo returns the first message bia received that has a file_id; bia's earlier
        // text has none, so it is ana's picture.
        waitFor(() -> mediaSentTo("bia") != null);
        JsonObject sent = mediaSentTo("bia");
        assertEquals("image", sent.get("media_type").getAsString());
        String fileId = sent.get("file_id").getAsString();
        assertEquals("image/jpeg", backend.file(fileId).get("mime_type").getAsString());

        // The message back has no "type", only a target and the file_id of the upload just made,
        // so bia returns the same file.
        JsonObject back = new JsonObject();
        back.addProperty("target", "ana");
        back.addProperty("file_id", fileId);
        backend.sendAs("bia", back);
        // ana's own picture is outgoing, so incomingPicture can match only the one bia sent.
        waitFor(() -> incomingPicture(fragment) >= 0);
        int position = incomingPicture(fragment);
        ChatMessage received = fragment.messages.get(position);
        // Storage permissions are granted before the download button is clicked.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View row = fragment.messageAdapter.getView(position, null, fragment.chatListView);
        row.findViewById(R.id.btn_download).performClick();
        waitFor(() -> received.mediaDownloaded);
        // The downloaded file must match the uploaded bytes exactly.
        assertTrue(java.util.Arrays.equals(backend.fileBytes(fileId), Files.readAllBytes(new File(received.mediaUri).toPath())));
    }

    /** A link typed in the chat shows its page's preview (og: title, description) and is sent with it. */
    @Test
    public void typedLinkShowsItsPreviewAndIsSentWithIt() throws Exception {
        // Port 0 lets the system pick a free port, read back when the link is typed.
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The page's title element differs from og:title, so the preview title asserted below can
        // only come from the og tag.
        byte[] page = ("<html><head><title>x</title><meta property=\"og:title\" content=\"Aula de óptica\">"
                + "<meta property=\"og:description\" content=\"Lentes e espelhos\"></head></html>").getBytes(StandardCharsets.UTF_8);
        site.createContext("/aula", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The exact byte length is sent, as the page is written in one piece.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            MyMainActivity main = TestApp.launchMain();
            sendAsBia("Oi");
            waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
            Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
            PrivateMessageFragment fragment = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get().chatFragment;
            fragment.messageInput.setText("Veja http://127.0.0.1:" + site.getAddress().getPort() + "/aula");
            // The preview is fetched off the main thread; the panel is only shown once the page is
            // parsed.
            waitFor(() -> fragment.openGraphPanel.getVisibility() == View.VISIBLE);
            assertEquals("Aula de óptica", fragment.openGraphTitle.getText().toString());

            fragment.sendButton.performClick();
            // the link goes out as its text "link={...}" (what the receiving app parses)
            waitFor(() -> sentText("ana", "link=") != null);
            // substring(5) drops the five characters of "link=" before parsing the rest as JSON.
            JsonObject link = com.google.gson.JsonParser.parseString(sentText("ana", "link=").get("text").getAsString().substring(5)).getAsJsonObject();
            assertEquals("Aula de óptica", link.get("title").getAsString());
            assertEquals("Lentes e espelhos", link.get("description").getAsString());
        } finally {
            // Stopped in finally so the server's thread and port are released when an assertion
            // fails.
            site.stop(0);
        }
    }

    /** Text shared into the app goes through the launcher and the main screen to the user picker, then to the chat's input box, and is sent from there. */
    @Test
    public void sharedTextGoesToThePickedChat() throws Exception {
        TestApp.launchMain();
        sendAsBia("Oi Ana");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Veja isto");
        // MyUriActivity only forwards the share: it finishes at once and starts the init screen.
        MyUriActivity uri = Robolectric.buildActivity(MyUriActivity.class, send).setup().get();
        assertTrue(uri.isFinishing());
        Intent init = shadowOf(uri).getNextStartedActivity();
        // Each screen of the chain is built from the intent the one before it recorded.
        Activity start = Robolectric.buildActivity(MyInitActivity.class, init).setup().get();
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyUserListActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The user picker is started for a result with request code 1007.
        assertEquals(1007, picker.requestCode);
        // TestApp.pick returns the picker's answer for bia to the main screen.
        TestApp.pick(main, picker.intent, "bia");
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPrivateMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bia", chat.getStringExtra("EXTRA_TARGET_USER"));
        // The shared text travels to the chat as EXTRA_MESSAGE.
        assertEquals("Veja isto", chat.getStringExtra("EXTRA_MESSAGE"));

        // the chat opens with the shared text in its input box; sending it delivers it to bia
        PrivateMessageFragment fragment = Robolectric.buildActivity(MyPrivateMessageActivity.class, chat).setup().get().chatFragment;
        // Idling lets the chat place the shared text in its input box before it is read.
        idle();
        assertEquals("Veja isto", fragment.messageInput.getText().toString());
        fragment.sendButton.performClick();
        waitFor(() -> sentText("ana", "Veja isto") != null);
        assertEquals("bia", sentText("ana", "Veja isto").get("target").getAsString());
    }

    /** A picture shared into the app (attachments on) is compressed and, past the launcher, the main screen and the
     *  user picker, uploaded and sent to the picked chat. */
    @Test
    public void sharedPictureGoesToThePickedChat() throws Exception {
        // Attachments are turned on in the stored setting and then reloaded into AppContext;
        // without the reload the app would keep the value it loaded before.
        app.database.ChatDatabase.instance.setBoolSetting("GLOBAL_DB_DISABLE_SEND_CHAT_ATTACHMENTS_KEY", false);
        AppContext.instance.settings.loadSettings();
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A temp file outside the app's cache dir, as a share from another app would give.
        File picture = File.createTempFile("praia", ".jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        TestApp.launchMain();
        sendAsBia("Oi Ana");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        MyUriActivity uri = Robolectric.buildActivity(MyUriActivity.class, send).setup().get();
        Activity start = Robolectric.buildActivity(MyInitActivity.class, shadowOf(uri).getNextStartedActivity()).setup().get();
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyUserListActivity.class.getName(), picker.intent.getComponent().getClassName());
        // After the pick no chat is built: the upload and send must go out from the main screen's
        // answer alone.
        TestApp.pick(main, picker.intent, "bia");

        waitFor(() -> mediaSentTo("bia") != null);
        JsonObject sent = mediaSentTo("bia");
        assertEquals("image", sent.get("media_type").getAsString());
        assertEquals("image/jpeg", backend.file(sent.get("file_id").getAsString()).get("mime_type").getAsString());
    }

    /** Rule: a document that is not a PDF is refused with the code's own message. */
    @Test
    public void nonPdfDocumentIsRefused() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        sendAsBia("Manda o PDF");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get();
        File txt = new File(app().getCacheDir(), "nota.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("texto".getBytes());
        }
        // Request code 5 with a .txt file and no mime extra; the dialog is shown synchronously,
        // before any idle.
        chat.chatFragment.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Somente documentos no formato PDF são suportados.", shadowOf(dialog).getMessage().toString());
        // The count before and after idling shows nothing was sent once the refusal appeared.
        int before = backend.messagesSentBy("ana").size();
        idle();
        assertEquals(before, backend.messagesSentBy("ana").size());
    }

    /** A PDF picked with the attach button, answered as Android's document picker does (a content:// URI of a
     *  document provider, no file path), is uploaded and sent to bia. */
    @Test
    public void pdfFromTheDocumentPickerIsSent() throws Exception {
        // The provider below reads this static field, so it is set before the provider is
        // registered.
        PickedDocument.file = File.createTempFile("prova", ".pdf");
        // Only a minimal PDF header and end marker; the check at the end compares bytes, not
        // content.
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(PickedDocument.file.toPath(), pdf);
        // Registering under the downloads documents authority makes the content URI given below
        // resolve to this provider.
        Robolectric.setupContentProvider(PickedDocument.class, "com.android.providers.downloads.documents");
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyMainActivity main = TestApp.launchMain();
        sendAsBia("Manda a prova");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
        MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get();
        chat.chatFragment.attachFileButton.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The attach button starts a chooser whose wrapped intent asks for PDFs.
        assertEquals("application/pdf", pick.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // receiveResult answers the request the chat recorded, as Android's picker does, with a
        // URI that has no file path behind it.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/12")));

        waitFor(() -> mediaSentTo("bia") != null);
        String fileId = mediaSentTo("bia").get("file_id").getAsString();
        assertEquals("application/pdf", backend.file(fileId).get("mime_type").getAsString());
        assertTrue(java.util.Arrays.equals(pdf, backend.fileBytes(fileId)));
    }

    /** Under a locale whose digits are not ASCII (Arabic), an opened chat still shows its messages. */
    @Test
    public void chatOpenedUnderALocaleWithOtherDigitsShowsItsMessages() throws Exception {
        MyMainActivity main = TestApp.launchMain();
        sendAsBia("Oi Ana");
        waitFor(() -> !app.database.ChatDatabase.instance.getChatList().isEmpty());
        Locale locale = Locale.getDefault();
        // The default locale is changed for the whole JVM, so it is restored in finally for later
        // tests.
        Locale.setDefault(new Locale("ar"));
        try {
            Intent open = new Intent(main, MyPrivateMessageActivity.class).putExtra("EXTRA_TARGET_USER", "bia");
            MyPrivateMessageActivity chat = Robolectric.buildActivity(MyPrivateMessageActivity.class, open).setup().get();
            idle();
            assertTrue(hasMessage(chat.chatFragment, "Oi Ana"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A document provider as the system's picker answers with: the document's name and its stream. */
    public static class PickedDocument extends android.content.ContentProvider {
        static File file;
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{"Prova de física.pdf", file.length()});
            return c;
        }
        @Override public String getType(Uri u) { return "application/pdf"; }
        @Override public android.os.ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** A new push token (as Firebase hands it to the service) is registered with both backends. */
    @Test
    public void newPushTokenIsRegistered() throws Exception {
        TestApp.launchMain();
        // The service is built and created directly, then handed a token the way the push library
        // would.
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onNewToken("tok-ana-2");
        waitFor(() -> "tok-ana-2".equals(backend.pushTokenOf(ana[0])));
        waitFor(() -> "tok-ana-2".equals(AppContext.instance.settings.pushToken));
        waitFor(() -> hasRequestBody("POST", "/sns/token", "tok-ana-2"));
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }


    private JsonObject sendAsBia(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("type", "text");
        m.addProperty("target", "ana");
        m.addProperty("text", text);
        return backend.sendAs("bia", m);
    }

    /** The unread count shown on the first conversation row, or null when its badge is hidden. */
    private static String badgeOf(ConversationListFragment tab) {
        View row = tab.adapter.getView(0, null, tab.listView);
        if (row.findViewById(R.id.icon_badge).getVisibility() != View.VISIBLE) return null;
        return ((TextView) row.findViewById(R.id.txt_badge)).getText().toString();
    }

    /**
     * Iterates under the list's own lock, so the scan does not run while code that also
     * synchronizes on the list changes it.
     */
    private static boolean hasMessage(PrivateMessageFragment fragment, String text) {
        synchronized (fragment.messages) {
            for (ChatMessage m : fragment.messages) if (text.equals(m.message)) return true;
        }
        return false;
    }

    /**
     * Returns the first message with a text field containing the fragment, so callers pass a part
     * that only the message sought contains, such as "link=".
     */
    private JsonObject sentText(String nick, String text) {
        for (JsonObject m : backend.messagesSentBy(nick)) {
            if (m.has("text") && m.get("text").getAsString().contains(text)) return m;
        }
        return null;
    }

    private JsonObject mediaSentTo(String nick) {
        for (JsonObject m : backend.messagesReceivedBy(nick)) if (m.has("file_id")) return m;
        return null;
    }

    /**
     * Returns the index of the first incoming message whose mediaType is 1, or -1 if none,
     * scanning under the list's lock.
     */
    private static int incomingPicture(PrivateMessageFragment fragment) {
        synchronized (fragment.messages) {
            for (int i = 0; i < fragment.messages.size(); i++) {
                ChatMessage m = fragment.messages.get(i);
                if (!m.isOutgoing() && m.mediaType == 1) return i;
            }
        }
        return -1;
    }

    /**
     * Finds the message with this id and returns nick's entry in its receipts object, or null
     * while there is none.
     */
    private String receiptOf(String seq, String nick) {
        for (JsonObject m : backend.messages()) {
            if (m.get("id").getAsString().equals(seq) && m.getAsJsonObject("receipts").has(nick)) {
                return m.getAsJsonObject("receipts").get(nick).getAsString();
            }
        }
        return null;
    }

    private boolean hasRequest(String method, String path, String key, String value) {
        for (JsonObject r : backend.requests()) {
            JsonObject q = r.getAsJsonObject("query");
            // A trailing slash is dropped from the logged path, so "/x/" and "/x" both match; the
            // query must also hold key with this value.
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().replaceAll("/$", "").equals(path)
                    && q.has(key) && value.equals(q.get(key).getAsString())) return true;
        }
        return false;
    }

    /**
     * Matches on the JSON text of the request body, so the text may sit anywhere in it.
     */
    private boolean hasRequestBody(String method, String path, String text) {
        for (JsonObject r : backend.requests()) {
            if (method.equals(r.get("method").getAsString()) && path.equals(r.get("path").getAsString())
                    && r.has("body") && r.get("body").toString().contains(text)) return true;
        }
        return false;
    }

    /**
     * Runs only tasks that are due now; delayed posts wait for advance.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's work, delayed posts included (the app posts its list reloads 50 ms later). */
    private static void advance() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            advance();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        StringBuilder seen = new StringBuilder();
        for (JsonObject r : backend.requests()) {
            String body = r.get("body").isJsonNull() ? "" : r.get("body").getAsString();
            seen.append('\n').append(r.get("method").getAsString()).append(' ').append(r.get("path").getAsString())
                    .append(' ').append(body, 0, Math.min(body.length(), 160));
        }
        throw new AssertionError("condition not met in 10 s; requests:" + seen);
    }
}
