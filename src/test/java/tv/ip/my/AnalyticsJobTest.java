/*
 * Checks analytics uploads after the app starts. start launches a test backend and registers a
 * user. It can also publish an analytics config for a key. It then stores that key, adds the
 * session, and launches the app, asserting that the launcher goes to the main screen. Tests then
 * create an Analytics client and either run FlushTask themselves or wait for the app's own loop.
 * Each test checks what the backend received for its key, so that keys do not mix between tests.
 */
package tv.ip.my;

import static tv.ip.my.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.AppContext;
import app.database.ChatDatabase;
import app.database.SessionManager;
import stubs.backend.BackendStandIn;
import tv.ip.analytics.Analytics;
import tv.ip.analytics.FlushTask;
import tv.ip.my.activities.MyMainActivity;

/**
 * Analytics upload: the app's start creates the analytics client with the settings "analytics_server" and
 * "analytics_key"; it fetches its config (GET config) and the facts of the config's models are flushed by the
 * app's own FlushTask (driven here instead of waiting for its 30 s timer) as gzip NDJSON to POST fact.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {

    private BackendStandIn backend;

    @After
    public void tearDown() {
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void appStartFetchesConfigAndFlushesFactsToTheServer() throws Exception {
        String[] ana = start("key-1", true);
        Analytics analytics = Analytics.createInstance(RuntimeEnvironment.getApplication(), backend.ingestUrl(), "key-1", ana[0]);
        // Flushing before the app_opened fact exists would send nothing, so the test waits for it
        // first.
        waitFor(() -> analytics.facts.containsKey("app_opened"));
        new FlushTask(analytics).run();
        waitFor(() -> !backend.factsReceived("key-1").isEmpty());
        // The first received line must contain the configured fact.
        JsonObject line = backend.factsReceived("key-1").get(0);
        assertTrue(line.toString(), line.has("app_opened"));
    }

    @Test
    public void unknownKeyGetsNoConfigAndUploadsNothing() throws Exception {
        String[] ana = start("key-2", false);
        Analytics analytics = Analytics.createInstance(RuntimeEnvironment.getApplication(), backend.ingestUrl(), "key-2", ana[0]);
        // Exactly one config request shows the client asked once and got no config back for an
        // unknown key.
        waitFor(() -> count("GET", "/ingest/config") == 1);
        new FlushTask(analytics).run();
        // The absence of an upload cannot be waited for by polling, so a fixed pause gives a late
        // upload time to arrive before the checks.
        Thread.sleep(300);
        assertTrue(analytics.facts.isEmpty());
        assertEquals(0, count("POST", "/ingest/fact"));
    }

    /** The app's own event loop (nothing driven by the test) accrues each fact's duration and uploads it; the facts
     *  carry bucket_time, with no averaging interval. */
    @Test
    public void eventLoopUploadsTheDurationItAccrued() throws Exception {
        start("key-3", true, Arrays.asList("screen", "bucket_time"));
        // the loop's first round is 30 s after the config came (a real-time timer), the duration accrues by the app's
        // clock (the main looper's, moved on by waitForTicking): wait for the upload in 10 s steps
        for (int i = 0; i < 4 && duration("key-3") <= 0; i++) {
            try {
                TestApp.waitForTicking(() -> duration("key-3") > 0);
            } catch (AssertionError notYet) {
                // the next step
            }
        }
        // The message includes everything the backend received for the key, so a failure shows
        // what did arrive.
        assertTrue(backend.factsReceived("key-3").toString(), duration("key-3") > 0);
    }

    /** The duration the server received for the facts uploaded with this key. */
    private double duration(String key) {
        double sum = 0;
        // Lines without a duration are skipped, so the sum is 0 when nothing has arrived yet.
        for (JsonObject line : backend.factsReceived(key)) if (line.has("duration")) sum += line.get("duration").getAsDouble();
        return sum;
    }

    // ---------------------------------------------------------------------------------------

    /** The registered device "ana" starts the app with this analytics key (registered at the server or not). */
    private String[] start(String key, boolean known) throws Exception {
        // Uses only the screen dimension by default.
        return start(key, known, Collections.singletonList("screen"));
    }

    private String[] start(String key, boolean known, List<String> dimensions) throws Exception {
        backend = TestApp.startBackend();
        String[] ana = backend.registerUser("+5511990000001", "ana", "Ana");
        if (known) {
            JsonArray models = new JsonArray();
            models.add(BackendStandIn.analyticsFactModel(1, ana[0], "app_opened", 0, 0,
                    dimensions, Arrays.asList("duration"), key));
            backend.setAnalyticsConfig(key, 60, 30, models);
        }
        // The key and the session are stored before the launch, so the app's start reads them.
        ChatDatabase.instance.setStringSetting("analytics_key", key);
        SessionManager.instance.addUser("ana", ana[0], ana[1]);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds the activity named by the launcher intent and runs it through setup, as a launch
        // would.
        Activity init = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Going straight to MyMainActivity shows the stored session was picked up without a login.
        assertEquals(MyMainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        return ana;
    }

    /**
     * Counts backend requests whose method and path match exactly.
     */
    private int count(String method, String path) {
        int n = 0;
        List<JsonObject> requests = backend.requests();
        for (JsonObject r : requests) {
            if (method.equals(r.get("method").getAsString()) && r.get("path").getAsString().equals(path)) n++;
        }
        return n;
    }

}
