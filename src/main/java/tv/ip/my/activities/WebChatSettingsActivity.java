/*
 * Lets the user turn web chat on or off and log out of the web chat session. Flipping the switch
 * updates the in-memory setting, saves it to the database and applies it through the controller.
 * The logout button is shown only while the web chat controller reports a session. A runnable
 * checks this again every 2000 ms on the main Handler until the activity is destroyed.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.database.ChatDatabase;
import app.chat.request.WebChatController;
import app.ui.listeners.BaseActivity2;

import tv.ip.school.box.R;

public class WebChatSettingsActivity extends BaseActivity2 {
	public Toolbar toolbar;
	public SwitchCompat chatEnabledSwitch;
	public Button logoutButton;
	public Handler handler = new Handler();
	public Runnable verifyLoginRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_webchat_settings);

		toolbar = findViewById(R.id.app_bar);

		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.web_chat));

			setSupportActionBar(toolbar);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		chatEnabledSwitch = (SwitchCompat) findViewById(R.id.switch_webchat_enabled);
		logoutButton = (Button) findViewById(R.id.btn_logout);

		chatEnabledSwitch.setChecked(controller.settings.webchatEnabled);

		chatEnabledSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the click arrives, the switch already shows the new state, so isChecked is
				// the value to store.
				boolean toggledState = chatEnabledSwitch.isChecked();

				controller.settings.webchatEnabled = toggledState;

				// Saved under the key "webchat_enabled_v2_key", so the choice survives restarts.
				// The in-memory value was set on the line above.
				ChatDatabase.instance.setBoolSetting(
					"webchat_enabled_v2_key", toggledState);

				controller.applyWebChatEnabled(toggledState);
			}
		});

		WebChatController c2 = controller.webChatController;

		// Shown only when a controller exists and reports a session. A null controller counts as
		// no session.
		boolean hasSession = (c2 != null && c2.hasSession());

		if (hasSession) {
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
		}

		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebChatController c2 = controller.webChatController;

				if (c2 != null) {
					// Logout does not hide the button itself. The next poll, at most 2000 ms
					// later, hides it once the session is gone.
					c2.logout(true);
				}
			}
		});

		verifyLoginRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d("WEBCHATLOG", "verifyLoginRunnable");

				WebChatController c2 = controller.webChatController;

				boolean hasSession = (c2 != null && c2.hasSession());

				if (hasSession) {
					logoutButton.setVisibility(View.VISIBLE);
				} else {
					logoutButton.setVisibility(View.GONE);
				}

				// Removing pending copies before posting keeps at most one check queued, so the
				// polls never pile up.
				handler.removeCallbacks(verifyLoginRunnable);
				handler.postDelayed(verifyLoginRunnable, 2000);
			}
		};

		handler.postDelayed(verifyLoginRunnable, 2000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the 2000 ms polling, so no checks run against the views of a destroyed activity.
		handler.removeCallbacks(verifyLoginRunnable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
