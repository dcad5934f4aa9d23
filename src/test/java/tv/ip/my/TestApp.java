package tv.ip.my;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.chat.AppContext;
import app.database.ChatDatabase;
import app.database.SessionManager;

import stubs.backend.BackendStandIn;
import stubs.push.PushServiceStandIn;
import tv.ip.myheart.stub.EngineStub;
import tv.ip.my.gcm.MyFcmListenerService;

/**
 * The host's part for tests: starts the backend stand-in (with the push stand-in that hands its pushes to the app)
 * and points the app at it as a user does with the change-environment dialog (server type and addresses); and
 * ends a test as Android ends the app's process, since Robolectric keeps static fields from one test to the next.
 */
public final class TestApp {

    private TestApp() {
    }

    public static BackendStandIn startBackend() {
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

    /** Drops the app's process-wide singletons and the engine stand-in's state, as a process restart would. */
    public static void endProcess() {
        if (ChatDatabase.instance != null) {
            ChatDatabase.instance.close();
        }
        if (SessionManager.instance != null) {
            SessionManager.instance.close();
        }
        ChatDatabase.instance = null;
        SessionManager.instance = null;
        EngineStub.reset();
    }

    /** Runs the main looper's work until the condition holds; gives up after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
