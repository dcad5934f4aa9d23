/*
 * Makes sure the poll REST client exists on AppContext, creates a PollController for the channel
 * tag, and passes it every "command" extra, both from the launch intent and from later intents.
 * The controller calls back through the PollHost methods. It reads age, gender and location from
 * the account and settings, and it swaps the poll fragments, which fill the whole content area.
 * finishPoll starts MatchesActivity with the session key, and this activity stays open.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.chat.UserAccount;
import app.media.AppLog;
import app.quiz.PollController;
import app.quiz.PollServicesController;
import app.ui.listeners.BaseActivity2;

/**
 * Host of the poll screens (PollController.PollHost). A channel's poll command text
 * ("POLL ACTION json") arrives as the intent extra "command" (again through onNewIntent), with the
 * channel tag in "tag". When the poll finishes the matches screen opens with its session key.
 */
public class PollActivity extends BaseActivity2 implements PollController.PollHost {

    public PollController pollController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called on every creation; the null check inside builds the client only the first time
        // for the whole AppContext.
        buildPollServices(controller);
        pollController = new PollController(this, getIntent().getStringExtra("tag"));
        // The launch intent may already carry a command; later ones come through onNewIntent.
        onCommand(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onCommand(intent);
    }

    /**
     * The poll REST client lives on AppContext and is built once, like the quiz one.
     */
    public static void buildPollServices(AppContext appContext) {
        if (appContext.pollServices != null) {
            return;
        }
        // If building fails, the error is only logged and pollServices stays null, so the next
        // PollActivity creation tries again.
        try {
            appContext.pollServices = new PollServicesController(
                    appContext.servicesController.deviceId,
                    appContext.servicesController.password,
                    appContext.settings.quizUrl);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void onCommand(Intent intent) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            // Intents without a "command" extra are ignored.
            pollController.onReceiveCommand(command);
        }
    }

    /**
     * Whole years since the account's birth date; 0 when it is not set.
     */
    @Override
    public int getAge() {
        UserAccount account = controller.getAccount();
        if (account == null || account.birthDate <= 0) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(account.birthDate);
        Calendar now = Calendar.getInstance();
        // Example: born 10 Dec 2000, today 5 Mar 2024: the year difference is 24, day 64 is before
        // day 345, so the age is 23.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        // A birth date in the future would give a negative age; it is reported as 0.
        return Math.max(age, 0);
    }

    @Override
    public String getGender() {
        UserAccount account = controller.getAccount();
        return account == null || account.gender == null ? "" : account.gender;
    }

    /**
     * The last known position as a JSON array [latitude, longitude]; "" when there is none.
     */
    @Override
    public String getLocation() {
        AppSettings settings = controller.settings;
        // A lastLocationTime of zero or less means no position was ever recorded.
        if (settings.lastLocationTime <= 0) {
            return "";
        }
        try {
            // JSONArray.put(double) throws JSONException for NaN or infinite values; that case
            // also returns "".
            JSONArray location = new JSONArray();
            location.put(settings.lastLatitude);
            location.put(settings.lastLongitude);
            return location.toString();
        } catch (JSONException e) {
            AppLog.logException(e);
            return "";
        }
    }

    @Override
    public PollController getController() {
        return pollController;
    }

    @Override
    public void hideFragment(final String tag) {
        // Runs on the UI thread so the controller can call it from any thread. The fragment is
        // looked up there, just before it is removed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && !isFinishingOrDestroyed()) {
                    // commitAllowingStateLoss avoids the IllegalStateException a plain commit
                    // throws after the state has been saved.
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        });
    }

    @Override
    public void finishPoll(String skey) {
        Intent intent = new Intent(this, MatchesActivity.class);
        intent.putExtra("skey", skey);
        // This activity is not finished here, so it stays under the matches screen.
        startActivity(intent);
    }

    @Override
    public void showFragment(Fragment fragment, String fragmentTag, boolean addToBackstack) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each poll screen replaces whatever fills the activity's content area.
        transaction.replace(android.R.id.content, fragment, fragmentTag);
        if (addToBackstack) {
            // The back stack entry is named after the fragment tag.
            transaction.addToBackStack(fragmentTag);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean isInForeground() {
        // The resumed flag comes from BaseActivity2.
        return resumed;
    }

    @Override
    public void showMissingRequirements(Set<PollController.Requirement> data, final Set<PollController.Requirement> missing) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the missing requirements through the set's toString; the first set is not
                // shown.
                Toast.makeText(PollActivity.this, missing.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
