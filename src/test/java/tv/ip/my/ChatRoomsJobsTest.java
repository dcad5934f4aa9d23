package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.core.engine.EngineCallback;
import app.core.engine.EngineMessage;
import app.database.SessionManager;
import app.channel.model.ChannelItem;
import chat.fragment.BanListFragment;
import chat.fragment.ChannelChatFragment;
import chat.fragment.ChannelOptionsFragment;
import chat.fragment.MutedUsersFragment;
import chat.fragment.ClassesListFragment;
import stubs.backend.BackendStandIn;
import app.channel.model.ChannelInfo;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.ClassesActivity2;
import tv.ip.my.activities.MyClassesListActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyReportActivity;
import tv.ip.school.box.R;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.stub.EngineStub;

/**
 * Chat in a channel and rooms/classes: the app runs as "ana" from its launcher against the
 * backend stand-in; "bia" is another client of the engine stand-in in the same channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomsJobsTest {

    /**
     * Started fresh in setUp and stopped last in tearDown, after the engine sessions.
     */
    private BackendStandIn backend;
    /**
     * What registerUser returned for ana; both entries go to SessionManager.addUser in setUp.
     */
    private String[] ana;
    private MyHeartEngine bia;
    /**
     * CopyOnWriteArrayList: helpers iterate a snapshot, so a packet appended during a waitFor poll
     * cannot break the loop.
     */
    private final List<EngineMessage> biaGot = new CopyOnWriteArrayList<>();
    /**
     * Only the moderation test creates caio; elsewhere it stays null.
     */
    private MyHeartEngine caio;
    private final List<EngineMessage> caioGot = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        backend.registerUser("+5511990000002", "bia", "Bia");
        // ana's session is stored before loadState runs, so the loaded app state includes it.
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        AppContext.instance.loadState();
    }

    @After
    public void tearDown() {
        // Null checks are needed because most tests never start caio, and
        // roomOpenedFromTheClassesTabShowsItsChat uses a local bia, so the field stays null there.
        if (bia != null) bia.stop();
        if (caio != null) caio.stop();
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void channelChatReachesAnotherUserAndEmptyIsNotSent() throws Exception {
        // Three history lines owned by bia must show in insertion order once the chat has finished
        // its first load.
        for (int i = 1; i <= 3; i++) backend.addChannelHistory("aula", "bia", "linha " + i);
        ChannelChatFragment chat = openChannelWithBia("aula");
        assertEquals(List.of("linha 1", "linha 2", "linha 3"), shown(chat));

        // The empty send goes first: waiting for exactly one public packet at bia proves the empty
        // text produced none.
        chat.messageInput.setText("");
        chat.sendButton.performClick();
        chat.messageInput.setText("oi turma");
        chat.sendButton.performClick();
        waitFor(() -> biaPublic().size() == 1);
        assertEquals("oi turma", biaPublic().get(0));
        // The sender field of the packet bia received must be ana's nick.
        assertEquals("ana", lastPublic().data.optString("sender"));

        // bia's own line also reaches its callback, which is why biaPublic then holds two entries.
        bia.engine.sendPublicMessage("bom dia".getBytes(StandardCharsets.UTF_8), true);
        List<String> all = List.of("linha 1", "linha 2", "linha 3", "oi turma", "bom dia");
        // The five texts must appear in this exact order: three history lines, ana's line, then
        // bia's line.
        waitFor(() -> shown(chat).equals(all));
        assertEquals(List.of("oi turma", "bom dia"), biaPublic());

        // ana enters the channel again: its history holds both lines
        VideoActivity2 screen = (VideoActivity2) chat.getActivity();
        // Finishing the screen and reopening the channel builds a new VideoActivity2 from the
        // started intent, whose history load must return all five lines.
        screen.finish();
        screen.openChannel("aula");
        VideoActivity2 again = Robolectric.buildActivity(VideoActivity2.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        waitFor(() -> shown((ChannelChatFragment) again.channelListener).equals(all));
    }

    @Test
    public void floodRuleKeepsLongLinesLocalAndReportNeedsAnAnswer() throws Exception {
        ChannelChatFragment chat = openChannelWithBia("aula");
        // The line is long enough to trip the channel rule the test name refers to; it must stay
        // in ana's own list only.
        String longLine = "uma frase bem comprida que passa de oitenta caracteres para ver a regra do canal!!";
        chat.messageInput.setText(longLine);
        chat.sendButton.performClick();
        idle();
        assertTrue(shown(chat).contains(longLine));
        assertEquals(3, find(chat, longLine).status);
        assertFalse(EngineStub.requests().toString().contains("ana: sendPublicMessage"));

        // the complaint button of the options tab opens the report form for the channel
        MyReportActivity report = Robolectric.buildActivity(MyReportActivity.class).setup().get();
        // Sending with no answer chosen only opens a dialog with that message; nothing reaches the
        // backend yet.
        report.findViewById(R.id.btn_send).performClick();
        assertEquals(report.getString(R.string.you_need_to_choose_an_answer), dialogMessage());
        report.findViewById(R.id.report_answer_2).performClick();
        report.findViewById(R.id.btn_send).performClick();
        // Choosing an answer and sending again stores one report on the channel with the answer's
        // text and ana as reporter.
        waitFor(() -> backend.channel("aula").getAsJsonArray("reports").size() == 1);
        JsonObject sent = backend.channel("aula").getAsJsonArray("reports").get(0).getAsJsonObject();
        assertEquals(report.getString(R.string.report_answer_2), sent.get("answer").getAsString());
        assertEquals("ana", sent.get("reporter").getAsString());
        waitFor(() -> report.getString(R.string.report_successfully_completed).equals(dialogMessage()));
    }

    @Test
    public void classesListRoomsAndRoomChatSendsToTheRoomService() throws Exception {
        backend.addRoom("sala-mat", "Matematica", "prof");
        backend.addRoom("sala-his", "Historia", "prof");
        JsonObject config = new JsonObject();
        // msg_per_day in the room service config must end up as roomCache.messagesPerDay, checked
        // below as 10.
        config.addProperty("msg_per_day", 10);
        backend.setRoomService(java.util.Collections.singletonList("127.0.0.1:15000"), config);
        MyMainActivity main = TestApp.launchMain();
        main.findViewById(R.id.nav_classes_btn).performClick();
        // classesList stays null until the classes tab is first built, so it is checked before its
        // adapter.
        waitFor(() -> main.classesList != null && ((ClassesListFragment) main.classesList).listView.getAdapter().getCount() == 2);
        assertEquals("Matematica", ((ChannelInfo) ((ClassesListFragment) main.classesList).listView.getAdapter().getItem(0)).topic);
        assertEquals(10, AppContext.instance.roomCache.messagesPerDay);

        // the room list of a channel screen's classes button: a room opens its chat screen
        MyClassesListActivity list = Robolectric.buildActivity(MyClassesListActivity.class).setup().get();
        waitFor(() -> list.classesFragment.listView.getAdapter().getCount() == 2);
        // Position 1 is the second room, "sala-his", since "Matematica" sits at position 0; the
        // backend check below confirms that room.
        list.classesFragment.listView.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), open.getComponent().getClassName());
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, open).setup().get();
        // Idling lets the room screen attach its chat fragment before chatView is read.
        idle();
        ChannelChatFragment chat = (ChannelChatFragment) room.chatView;
        chat.messageInput.setText("tarefa feita");
        chat.sendButton.performClick();
        waitFor(() -> backend.roomMessages().size() == 1);
        assertEquals("sala-his", backend.roomMessages().get(0).get("room").getAsString());
        assertEquals("tarefa feita", backend.roomMessages().get(0).get("text").getAsString());
    }

    @Test
    public void roomOpenedFromTheClassesTabShowsItsChat() throws Exception {
        // This local array shadows the bia field, so no engine session is made and tearDown skips
        // it.
        String[] bia = backend.registerUser("+5511990000003", "bia2", "Bia");
        backend.addRoom("sala-geo", "Geografia", "prof");
        backend.setRoomService(java.util.Collections.singletonList("127.0.0.1:15000"), new JsonObject());
        MyMainActivity main = TestApp.launchMain();
        main.findViewById(R.id.nav_classes_btn).performClick();
        waitFor(() -> main.classesList != null && ((ClassesListFragment) main.classesList).listView.getAdapter().getCount() == 1);
        ((ClassesListFragment) main.classesList).listView.performItemClick(null, 0, 0);
        // Clicking a room in the classes tab starts ClassesActivity2; it is built once its intent
        // appears.
        app.ui.listeners.BaseActivity room = (app.ui.listeners.BaseActivity) TestApp.build(TestApp.waitForStarted(ClassesActivity2.class));
        ChannelChatFragment chat = (ChannelChatFragment) room.channelListener;
        // Sending only works once the fragment reports input enabled and replies allowed.
        waitFor(() -> chat.inputEnabled && chat.canReply);

        chat.messageInput.setText("Terminei o mapa");
        chat.sendButton.performClick();
        waitFor(() -> backend.roomMessages().size() == 1);
        waitFor(() -> shown(chat).contains("Terminei o mapa"));

        // another student's app posts to the room service
        String token = "sha1:" + bia[0] + ":" + okio.ByteString.encodeUtf8(bia[1]).sha1().hex();
        // A plain HTTP post to the room service stands in for another student's app; closing the
        // response releases the connection.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(backend.baseUrl() + "/room/message?mas_token=" + token)
                .post(okhttp3.RequestBody.create("{\"req_id\":1,\"room\":\"sala-geo\",\"text\":\"Prova é sexta?\"}",
                        okhttp3.MediaType.get("application/json"))).build()).execute().close();
        // Exact order matters: ana's line first, then the line posted over HTTP, which carries the
        // sender bia2.
        waitFor(() -> shown(chat).equals(List.of("Terminei o mapa", "Prova é sexta?")));
        assertEquals("bia2", find(chat, "Prova é sexta?").sender);
    }

    @Test
    public void chatAdminMutesAndBansFromAMessageAndTheListsUndoIt() throws Exception {
        ChannelChatFragment chat = openChannelWithBia("aula");
        // Mode "+g" for ana is set from bia's session, and the app must notice via
        // AppContext.isAdmin before the menu is used.
        bia.engine.requestSetChannelMode("aula", "+g", "ana"); // the owner makes ana a chat admin
        caio = enter("caio", "aula", caioGot);
        waitFor(AppContext.instance::isAdmin);
        caio.engine.sendPublicMessage("oi".getBytes(StandardCharsets.UTF_8), true);
        waitFor(() -> shown(chat).contains("oi"));

        // Menu entry 5 mutes the message's sender, so caio's next line comes back to caio as an
        // error instead of reaching the channel.
        messageMenu(chat, "oi", 5); // mute: caio's lines no longer reach the channel
        caio.engine.sendPublicMessage("psiu".getBytes(StandardCharsets.UTF_8), true);
        // got lists user and reason values together, so "muted" may match either field.
        waitFor(() -> got(caioGot, "error").contains("muted"));
        VideoActivity2 screen = (VideoActivity2) chat.getActivity();
        View options = showTab(screen, ChannelOptionsFragment.class).getView();
        options.findViewById(R.id.btn_chat_muted_list).performClick();
        // The muted list opens as a panel under tag "muted_users" and must list exactly caio.
        MutedUsersFragment muted = (MutedUsersFragment) panel(screen, "muted_users");
        waitFor(() -> names(muted.listView).equals(java.util.Arrays.asList("caio")));
        rowMenu(muted.listView, 0, 6); // "Remover"
        waitFor(() -> names(muted.listView).isEmpty());
        caio.engine.sendPublicMessage("voltei".getBytes(StandardCharsets.UTF_8), true);
        waitFor(() -> shown(chat).contains("voltei"));
        // "psiu" was sent while muted, so it never shows, while "voltei" after the unmute does.
        assertFalse(shown(chat).contains("psiu"));

        messageMenu(chat, "voltei", 7); // ban: caio is put out and can't come back in
        waitFor(() -> got(caioGot, "kick").contains("caio") && !EngineStub.users("aula").contains("caio"));
        // Re-entering fails while banned and succeeds once the ban list's entry 6 has removed the
        // ban.
        assertFalse(caio.engine.requestEnterChannel("aula", null, "caio", false, false));
        options.findViewById(R.id.btn_ban_list).performClick();
        BanListFragment bans = (BanListFragment) panel(screen, "ban_list");
        waitFor(() -> names(bans.banListView).equals(java.util.Arrays.asList("caio")));
        rowMenu(bans.banListView, 0, 6); // "Desbanir"
        waitFor(() -> names(bans.banListView).isEmpty());
        assertTrue(caio.engine.requestEnterChannel("aula", null, "caio", false, false));
        // Closing the ban list must clear the screen's userListListener.
        bans.backButton.performClick(); // the closed list no longer gets the user lists
        idle();
        assertNull(screen.userListListener);
    }

    @Test
    public void pullingTheChatFetchesTheOlderHistoryPage() throws Exception {
        for (int i = 1; i <= 55; i++) backend.addChannelHistory("aula", "bia", "linha " + i);
        ChannelChatFragment chat = openChannelWithBia("aula");
        waitFor(() -> shown(chat).size() == 50);
        assertEquals("linha 6", shown(chat).get(0));
        // The sequence of the oldest shown line is what the next page request must send as
        // "before".
        long oldest = find(chat, "linha 6").sequence;

        SwipeRefreshLayout swipe = chat.swipeRefresh;
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it lets
        // the test call onRefresh as a pull would, without touch events.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh(); // the user pulls the list down
        waitFor(() -> shown(chat).size() == 55);
        assertEquals("linha 1", shown(chat).get(0));
        assertEquals("linha 55", shown(chat).get(54));
        // The second page returns the five remaining lines, after which noMoreHistory must be set.
        assertTrue(chat.noMoreHistory);
        JsonObject asked = null;
        // The last request ending in "/history" is kept, which is the page request rather than the
        // first load.
        for (JsonObject r : backend.requests()) if (r.get("path").getAsString().endsWith("/history")) asked = r;
        assertEquals(String.valueOf(oldest), asked.getAsJsonObject("query").get("before").getAsString());
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work is done before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }



    /** bia is in the channel first (its owner); ana opens it from the main screen: its chat page, ready. */
    private ChannelChatFragment openChannelWithBia(String channel) throws Exception {
        // bia owns the channel and enters it before ana opens it from the main screen.
        backend.addChannel(channel, "bia");
        MyMainActivity main = TestApp.launchMain();
        enterAsBia(channel);
        main.openChannel(channel);
        // openChannel only starts an intent; the test builds VideoActivity2 from that intent
        // itself.
        VideoActivity2 screen = Robolectric.buildActivity(VideoActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> EngineStub.users(channel).contains("ana"));
        ChannelChatFragment chat = (ChannelChatFragment) screen.channelListener;
        waitFor(() -> chat.inputEnabled && chat.canReply && !chat.firstLoad);
        return chat;
    }

    private static String dialogMessage() {
        // Returns null when no dialog was ever shown; otherwise the message of the newest one.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static ChatMessage find(ChannelChatFragment chat, String text) {
        ListAdapter adapter = chat.chatListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Returns the first row whose text matches exactly, skipping rows that are not
            // ChatMessage, or null if none.
            if (item instanceof ChatMessage && text.equals(((ChatMessage) item).message)) return (ChatMessage) item;
        }
        return null;
    }

    /** "bia": one more client session of the engine stand-in, entered in the channel. */
    private void enterAsBia(String channel) throws InterruptedException {
        bia = enter("bia", channel, biaGot);
    }

    /** One more client session of the engine stand-in under that nick, entered in the channel. */
    private MyHeartEngine enter(String nick, String channel, List<EngineMessage> got) throws InterruptedException {
        // A dynamic proxy stands in for EngineCallback: onMessage records the packet, boolean
        // methods answer FALSE because a primitive boolean return cannot be null, and others
        // answer null.
        EngineCallback callback = (EngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EngineCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMessage")) got.add((EngineMessage) args[0]);
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : null;
                });
        MyHeartEngine engine = new MyHeartEngine(app(), callback, false);
        engine.start("127.0.0.1", 15000, nick, "pw", "", 0, 0, 0, true, false, "", false, false);
        engine.engine.requestEnterChannel(channel, null, nick, false, false);
        waitFor(() -> EngineStub.users(channel).contains(nick));
        return engine;
    }

    /** What the packets of that command said: their "user" and "reason" fields. */
    private static List<String> got(List<EngineMessage> messages, String cmd) {
        List<String> out = new java.util.ArrayList<>();
        for (EngineMessage m : messages) {
            if (cmd.equals(m.cmd)) {
                // Two entries per matching packet, user then reason, so n packets give 2n strings.
                out.add(m.data.optString("user"));
                out.add(m.data.optString("reason"));
            }
        }
        return out;
    }

    /** Long press on a message's row, then the selection toolbar's moderation button and that menu entry. */
    private static void messageMenu(ChannelChatFragment chat, String text, int item) {
        ListAdapter adapter = chat.chatListView.getAdapter();
        int position = chat.messages.indexOf(find(chat, text));
        // Builds the row's view fresh and long-clicks its separator to enter selection; then the
        // moderation button opens the popup.
        View row = adapter.getView(position, null, chat.chatListView);
        ((ChatMessage.MessageViewHolder) row.getTag()).separatorView.performLongClick();
        chat.admButton.performClick();
        clickMenu(item);
    }

    /** A row's options button of a ban/muted list, then that menu entry. */
    private static void rowMenu(ListView list, int position, int item) {
        // Renders the row fresh and clicks its options button, which opens the popup that
        // clickMenu reads.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btn_options).performClick();
        clickMenu(item);
    }

    private static void clickMenu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the newest popup's click listener with the menu item of that id, then idles so the
        // action's UI work runs.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private static List<String> names(ListView list) {
        // Idles first so pending adapter updates are applied before the rows are read.
        idle();
        List<String> out = new java.util.ArrayList<>();
        // Each row is a ChannelItem, and its channelKey holds the listed user's nick.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((ChannelItem) list.getAdapter().getItem(i)).channelKey);
        return out;
    }

    private static <T extends Fragment> T showTab(app.ui.listeners.BaseActivity screen, Class<T> type) {
        // Selects each tab in turn and returns the first visible fragment of the type with a view;
        // if no tab shows one, an AssertionError is thrown.
        for (int i = 0; i < screen.tabLayout.getTabCount(); i++) {
            screen.tabLayout.getTabAt(i).select();
            idle();
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null && f.isVisible()) return type.cast(f);
            }
        }
        throw new AssertionError("no tab shows " + type.getSimpleName());
    }

    private static Fragment panel(androidx.fragment.app.FragmentActivity screen, String tag) {
        // Idles so the panel's fragment transaction is committed; returns null if no fragment has
        // that tag.
        idle();
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private List<String> biaPublic() {
        List<String> texts = new java.util.ArrayList<>();
        for (EngineMessage m : biaGot) {
            // Texts of bia's public_message packets in arrival order, including bia's own echoed
            // lines.
            if ("public_message".equals(m.cmd)) texts.add(m.data.optString("message"));
        }
        return texts;
    }

    private EngineMessage lastPublic() {
        EngineMessage last = null;
        // Last public_message packet bia got, or null if none arrived.
        for (EngineMessage m : biaGot) if ("public_message".equals(m.cmd)) last = m;
        return last;
    }

    /** The texts of the chat list's rows. */
    private static List<String> shown(ChannelChatFragment chat) {
        List<String> texts = new java.util.ArrayList<>();
        ListAdapter adapter = chat.chatListView.getAdapter();
        // A missing adapter gives an empty list rather than an error; only ChatMessage rows count.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ChatMessage) texts.add(((ChatMessage) item).message);
        }
        return texts;
    }
}
