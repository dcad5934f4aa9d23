package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.core.engine.EngineCallback;
import app.core.engine.EngineMessage;
import app.database.SessionManager;
import chat.fragment.ChannelChatFragment;
import chat.fragment.ClassesListFragment;
import stubs.backend.BackendStandIn;
import app.channel.model.ChannelInfo;
import tv.ip.my.activities.ChatRoomActivity;
import tv.ip.my.activities.MyClassesListActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyReportActivity;
import tv.ip.school.box.R;
import tv.ip.my.activities.VideoActivity2;
import tv.ip.myheart.MyHeartEngine;
import tv.ip.myheart.stub.EngineStub;

/**
 * Chat in a channel (J6) and rooms/classes (J7): the app runs as "ana" from its launcher against the
 * backend stand-in; "bia" is another client of the engine stand-in in the same channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomsJobsTest {

    private BackendStandIn backend;
    private String[] ana;
    private MyHeartEngine bia;
    private final List<EngineMessage> biaGot = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        backend = TestApp.startBackend();
        ana = backend.registerUser("+5511990000001", "ana", "Ana");
        backend.registerUser("+5511990000002", "bia", "Bia");
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        AppContext.instance.loadState();
    }

    @After
    public void tearDown() {
        if (bia != null) bia.stop();
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void channelChatReachesAnotherUserAndEmptyIsNotSent() throws Exception {
        ChannelChatFragment chat = openChannelWithBia("aula");

        chat.messageInput.setText("");
        chat.sendButton.performClick();
        chat.messageInput.setText("oi turma");
        chat.sendButton.performClick();
        waitFor(() -> biaPublic().size() == 1);
        assertEquals("oi turma", biaPublic().get(0));
        assertEquals("ana", lastPublic().data.optString("sender"));

        bia.engine.sendPublicMessage("bom dia".getBytes(StandardCharsets.UTF_8), true);
        waitFor(() -> shown(chat).contains("bom dia"));
        assertTrue(shown(chat).contains("oi turma"));
    }

    @Test
    public void floodRuleKeepsLongLinesLocalAndReportNeedsAnAnswer() throws Exception {
        ChannelChatFragment chat = openChannelWithBia("aula");
        String longLine = "uma frase bem comprida que passa de oitenta caracteres para ver a regra do canal!!";
        chat.messageInput.setText(longLine);
        chat.sendButton.performClick();
        idle();
        assertTrue(shown(chat).contains(longLine));
        assertEquals(3, find(chat, longLine).status);
        assertFalse(EngineStub.requests().toString().contains("ana: sendPublicMessage"));

        // the complaint button of the options tab opens the report form for the channel
        MyReportActivity report = Robolectric.buildActivity(MyReportActivity.class).setup().get();
        report.findViewById(R.id.btn_send).performClick();
        assertEquals(report.getString(R.string.you_need_to_choose_an_answer), dialogMessage());
        report.findViewById(R.id.report_answer_2).performClick();
        report.findViewById(R.id.btn_send).performClick();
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
        config.addProperty("msg_per_day", 10);
        backend.setRoomService(java.util.Collections.singletonList("127.0.0.1:15000"), config);
        MyMainActivity main = launchToMain();
        main.findViewById(R.id.nav_classes_btn).performClick();
        waitFor(() -> main.classesList != null && ((ClassesListFragment) main.classesList).listView.getAdapter().getCount() == 2);
        assertEquals("Matematica", ((ChannelInfo) ((ClassesListFragment) main.classesList).listView.getAdapter().getItem(0)).topic);
        assertEquals(10, AppContext.instance.roomCache.messagesPerDay);

        // the room list of a channel screen's classes button: a room opens its chat screen
        MyClassesListActivity list = Robolectric.buildActivity(MyClassesListActivity.class).setup().get();
        waitFor(() -> list.classesFragment.listView.getAdapter().getCount() == 2);
        list.classesFragment.listView.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), open.getComponent().getClassName());
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, open).setup().get();
        idle();
        ChannelChatFragment chat = (ChannelChatFragment) room.chatView;
        chat.messageInput.setText("tarefa feita");
        chat.sendButton.performClick();
        waitFor(() -> backend.roomMessages().size() == 1);
        assertEquals("sala-his", backend.roomMessages().get(0).get("room").getAsString());
        assertEquals("tarefa feita", backend.roomMessages().get(0).get("text").getAsString());
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** The launcher, as Android starts it, on to the main screen of the registered device. */
    private static MyMainActivity launchToMain() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity init = Robolectric.buildActivity(type, launch).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** bia is in the channel first (its owner); ana opens it from the main screen: its chat page, ready. */
    private ChannelChatFragment openChannelWithBia(String channel) throws Exception {
        backend.addChannel(channel, "bia");
        MyMainActivity main = launchToMain();
        enterAsBia(channel);
        main.openChannel(channel);
        VideoActivity2 screen = Robolectric.buildActivity(VideoActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> EngineStub.users(channel).contains("ana"));
        ChannelChatFragment chat = (ChannelChatFragment) screen.channelListener;
        waitFor(() -> chat.inputEnabled && chat.canReply);
        return chat;
    }

    private static String dialogMessage() {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static ChatMessage find(ChannelChatFragment chat, String text) {
        ListAdapter adapter = chat.chatListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ChatMessage && text.equals(((ChatMessage) item).message)) return (ChatMessage) item;
        }
        return null;
    }

    /** "bia": one more client session of the engine stand-in, entered in the channel. */
    private void enterAsBia(String channel) throws InterruptedException {
        EngineCallback callback = (EngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EngineCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMessage")) biaGot.add((EngineMessage) args[0]);
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : null;
                });
        bia = new MyHeartEngine(app(), callback, false);
        bia.start("127.0.0.1", 15000, "bia", "pw", "", 0, 0, 0, true, false, "", false, false);
        bia.engine.requestEnterChannel(channel, null, "bia", false, false);
        waitFor(() -> EngineStub.users(channel).contains("bia"));
    }

    private List<String> biaPublic() {
        List<String> texts = new java.util.ArrayList<>();
        for (EngineMessage m : biaGot) {
            if ("public_message".equals(m.cmd)) texts.add(m.data.optString("message"));
        }
        return texts;
    }

    private EngineMessage lastPublic() {
        EngineMessage last = null;
        for (EngineMessage m : biaGot) if ("public_message".equals(m.cmd)) last = m;
        return last;
    }

    /** The texts of the chat list's rows. */
    private static List<String> shown(ChannelChatFragment chat) {
        List<String> texts = new java.util.ArrayList<>();
        ListAdapter adapter = chat.chatListView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ChatMessage) texts.add(((ChatMessage) item).message);
        }
        return texts;
    }
}
