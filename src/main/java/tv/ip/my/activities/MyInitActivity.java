/*
 * Routes each app start, using the shared AppContext state, to login, to completion of a pending
 * auth, or to the main screen. A launcher start on top of a running task with a known channel mode
 * just closes itself. Otherwise it goes to login if the context is not initialized. After starting
 * services, it goes to login again if needed, completes a pending auth, or opens the main class in
 * a fresh task. Every path finishes this activity.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.media.AppLog;

import tv.ip.school.box.R;

public class MyInitActivity extends AppCompatActivity {

    public AppContext callManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uri);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Log.d("INITLOG", "MyInitActivity: isTaskRoot: " + isTaskRoot() );

        Intent intent = getIntent();

        String action = intent.getAction();

        Log.d("INITLOG", "MyInitActivity: intentAction: " + action );

        this.callManager = AppContext.instance;

        Log.d("INITLOG", "MyInitActivity: getCurrentState: " + callManager.channelMode );

        // Only a repeated launcher MAIN start on top of an existing task, with a channel mode
        // already loaded, is dropped here.
        if (!isTaskRoot()
                && callManager.channelMode != AppContext.ChannelMode.UNKNOW
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && action != null && action.equals(Intent.ACTION_MAIN)
        ) {

            Log.d("INITLOG", "MyInitActivity: finish");

            finish();

            return;
        }

        if (!callManager.isInitialized()) {

            this.callManager.goToLogin(this);

            finish();

        } else {

            this.callManager.startServices();

            if (this.callManager.needsLogin()) {

                this.callManager.goToLogin(this);

                finish();

            } else if (this.callManager.hasPendingAuth(this)) {

                this.callManager.completeAuth(this);

                // Clears the wake and lock-screen flags before finishing, including
                // FLAG_KEEP_SCREEN_ON, which this activity never adds itself.
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

                this.callManager.pendingAuth = null;

                finish();

            } else {

                String sipChannel = null;

                // The SIP channel is read only when SINGLE_AUTH_EXTRA is present, and the literal
                // string "null" is treated as absent.
                if (getIntent().hasExtra("SINGLE_AUTH_EXTRA")) {
                    sipChannel = getIntent().getStringExtra("SIP_CHANNEL");
                }

                if (sipChannel != null && !sipChannel.equalsIgnoreCase("null")) {

                    AppContext.instance.sipChannel = sipChannel;
                }

                try {
                    final Intent mainIntent = new Intent(this, AppSettings.getMainClass());
                    //adicionar flag nova tarefa
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    this.startActivity(mainIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logException(e);
                }

                finish();
            }
        }
    }

}
