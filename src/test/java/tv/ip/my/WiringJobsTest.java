package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.AppContext;
import app.chat.UserAccount;
import stubs.backend.BackendStandIn;
import tv.ip.my.activities.CloseActivity;
import tv.ip.my.activities.MyMainActivity;

/** Parts of the app that only its own flow starts: the account switch on the device-info reply. */
@RunWith(RobolectricTestRunner.class)
public class WiringJobsTest {

    private BackendStandIn backend;

    @After
    public void tearDown() {
        // backend stays null if the test fails before starting it, so stop is skipped then.
        if (backend != null) {
            backend.stop();
        }
        TestApp.endProcess();
    }

    @Test
    public void deviceInfoNamingAnotherAccountSwitchesToItAndClosesApp() throws Exception {
        backend = TestApp.startBackend();
        String[] ana = backend.registerUser("+5511990000001", "ana", "Ana");
        // this device's session still carries an earlier nick; the server holds the device under "ana"
        new UserAccount("ana_old", ana[0], ana[1], "55", "11990000001", false, true);
        Activity init = TestApp.build(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Intent main = shadowOf(init).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), main.getComponent().getClassName());
        // MyMainActivity is built from the intent the launcher started. The switch and the close
        // come from its own flow, so the test waits until CloseActivity is started.
        TestApp.build(main);
        TestApp.waitForStarted(CloseActivity.class);
        assertEquals("ana", AppContext.instance.getNickname());
    }

    // ---------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }


}
