/*
 * Ends at once: onCreate finishes the activity and removes its whole task from the recent apps
 * without ever setting a layout.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app's task; started after an account switch has moved the database files and shut
 * the app's services down, so the next start opens the new account.
 */
public class CloseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
