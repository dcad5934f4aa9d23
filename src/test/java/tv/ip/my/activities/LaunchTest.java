package tv.ip.my.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.UserAccount;
import stubs.backend.BackendStandIn;
import tv.ip.my.TestApp;

/** The launcher: a fresh install goes to registration, a registered device to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private BackendStandIn backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
        TestApp.endProcess();
    }

    private static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is found by reflection from the package's launch intent, so the test
        // follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void freshInstallOpensRegistration() throws Exception {
        Activity init = launch();
        assertTrue(init.isFinishing());
        assertEquals(MyRegistrationActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredDeviceOpensMainScreen() throws Exception {
        backend = TestApp.startBackend();
        String[] device = backend.registerUser("5511999990000", "alice", "Alice");
        // The account carries the device id and password that registerUser returned, with the
        // registered phone split as country code 55 and number 11999990000.
        UserAccount account = new UserAccount("alice", device[0], device[1], "55", "11999990000", false, true);
        Activity init = launch();
        assertTrue(init.isFinishing());
        assertEquals(MyMainActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
    }
}
