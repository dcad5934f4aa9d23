package tv.ip.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.chat.AppContext;
import app.database.ChatDatabase;
import app.database.SessionManager;

import stubs.backend.BackendStandIn;
import stubs.push.PushServiceStandIn;
import tv.ip.myheart.stub.EngineStub;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyUserListActivity;
import tv.ip.my.gcm.MyFcmListenerService;
import tv.ip.school.box.R;

/**
 * The host's part for tests: starts the backend stand-in (with the push stand-in that hands its pushes to the app)
 * and points the app at it as a user does with the change-environment dialog (server type and addresses); and
 * ends a test as Android ends the app's process, since Robolectric keeps static fields from one test to the next.
 */
public final class TestApp {

    private TestApp() {
    }

    public static BackendStandIn startBackend() {
        // Settings are written before loadSettings, which reads them; loading first would leave
        // the app pointed at its default servers.
        BackendStandIn backend = BackendStandIn.start();
        ChatDatabase.instance.setLongSetting("server_type_key", 1L);
        ChatDatabase.instance.setStringSetting("mas_server", backend.baseUrl());
        ChatDatabase.instance.setStringSetting("quiz_server", backend.baseUrl());
        ChatDatabase.instance.setStringSetting("content_server_key", backend.baseUrl());
        ChatDatabase.instance.setStringSetting("sip_server", "127.0.0.1");
        ChatDatabase.instance.setStringSetting("analytics_server", backend.ingestUrl());
        AppContext.instance.settings.loadSettings();
        backend.setPushGateway(new PushServiceStandIn(MyFcmListenerService.class,
                () -> AppContext.instance.getAccount() == null ? null : AppContext.instance.getAccount().deviceId));
        return backend;
    }

    /**
     * Drops the app's process-wide singletons (the analytics' fact database too) and the engine stand-in's state, as a process restart would. The
     * app's requests still under way are cancelled and waited for first: an answer arriving later would post its
     * work into the next test's main looper, against singletons already dropped.
     */
    public static void endProcess() {
        // Skipped when the app never built its services controller, since then no HTTP client
        // exists.
        if (AppContext.instance != null && AppContext.instance.servicesController != null) {
            okhttp3.Dispatcher calls = AppContext.instance.servicesController.httpClient.dispatcher();
            // Cancelled first, then waited for: a cancelled call can still be running, and its
            // answer would post to the next test's looper.
            calls.cancelAll();
            long end = System.currentTimeMillis() + 10_000;
            try {
                // Polls every 5 ms until nothing runs or is queued, or until 10 s have passed;
                // after the deadline it carries on regardless.
                while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        if (ChatDatabase.instance != null) {
            // The databases are closed before their fields are nulled, so the handles are not lost
            // open.
            ChatDatabase.instance.close();
        }
        if (SessionManager.instance != null) {
            SessionManager.instance.close();
        }
        ChatDatabase.instance = null;
        SessionManager.instance = null;
        if (tv.ip.analytics.database.FactDatabase.INSTANCE != null) {
            tv.ip.analytics.database.FactDatabase.INSTANCE.close();
            tv.ip.analytics.database.FactDatabase.INSTANCE = null;
        }
        // The engine stub's channels and members are cleared too, as no test may see another's
        // members.
        EngineStub.reset();
    }

    /** Runs the main looper's work until the condition holds; gives up after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs only work due now; the 20 ms sleep lets background threads such as network
            // replies make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // A timeout fails the test, like a failed assertion.
        throw new AssertionError("condition not met in 10 s");
    }

    /** The main screen launchMain opened, to pause and resume it as Android does when another screen covers it. */
    public static org.robolectric.android.controller.ActivityController<MyMainActivity> mainScreen;

    /** The launcher, as Android starts it, on to the main screen of the registered device. */
    public static MyMainActivity launchMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity init = Robolectric.buildActivity(type, launch).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        // A registered device must go from the launcher straight to the main screen.
        Assert.assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
        mainScreen = Robolectric.buildActivity(MyMainActivity.class, next).setup();
        // Drains the main screen's first posted work before it is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return mainScreen.get();
    }

    /** Waits for the app to start an activity of this class; earlier starts of others are passed over. */
    public static Intent waitForStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        // Collects every other start seen, so the failure message shows what was started instead.
        StringBuilder others = new StringBuilder();
        try {
            waitForTicking(() -> {
                Intent i;
                // All pending starts are drained on each round, so the wanted one is found even
                // behind others.
                while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                        found[0] = i;
                        return true;
                    }
                    others.append(' ').append(i);
                }
                return false;
            });
        } catch (AssertionError e) {
            // Replaces the generic timeout message with the list of starts that did occur.
            throw new AssertionError(type.getSimpleName() + " not started; started instead:" + others);
        }
        return found[0];
    }

    /** Runs the main looper's work, moving its clock on 50 ms a round (delayed work comes due), until the condition holds; 10 s at most. */
    public static void waitForTicking(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock 50 ms, so delayed work comes due: a task delayed 1
            // s runs by about the 20th round.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** Starts the activity an intent names, as Android would, and runs its first 100 ms of main-looper work. */
    public static Activity build(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        // Runs 100 ms of looper time, enough for work the activity posts with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return a;
    }

    /** Each of these users writes to `to` through the backend stand-in; waits until the app lists their conversations. */
    public static void messagesFrom(BackendStandIn backend, String to, String... nicks) throws InterruptedException {
        for (String nick : nicks) {
            JsonObject m = new JsonObject();
            m.addProperty("type", "text");
            m.addProperty("target", to);
            m.addProperty("text", "Oi");
            // Each message is sent as that user through the backend, so it reaches the app as an
            // incoming conversation.
            backend.sendAs(nick, m);
        }
        // Counts every conversation in the list, so ones already there before the call count
        // toward the total.
        waitForTicking(() -> ChatDatabase.instance.getChatList().size() >= nicks.length);
    }

    /** The user picker a screen started: taps the rows showing these names (confirming a pick of several) and hands what the picker returns back to that screen. */
    public static MyUserListActivity pick(Activity caller, Intent started, String... names) throws Exception {
        MyUserListActivity picker = (MyUserListActivity) build(started);
        for (String name : names) {
            waitForTicking(() -> rowOf(picker, name) >= 0);
            // Positions are found again after the wait, as the list may have changed between
            // rounds.
            picker.listView.performItemClick(null, rowOf(picker, name), 0);
        }
        // Only a multi-select picker needs the OK tap; a single pick finishes on the row tap.
        if (picker.selectionEnabled) picker.findViewById(R.id.btn_ok).performClick();
        Assert.assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to the caller as onActivityResult would.
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    /** The position of the picker's row whose title shows this name, or -1. */
    public static int rowOf(MyUserListActivity picker, String name) {
        ListView list = picker.listView;
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh row view is built for each position to read its title, so rows not yet on
            // screen are found too.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.listText);
            if (name.equals(title.getText().toString())) return i;
        }
        return -1;
    }
}
