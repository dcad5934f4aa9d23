/*
 * Shows the account's web access token in lowercase, together with instructions that include the
 * web address from resources. The toolbar's up arrow closes the screen.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.listeners.BaseActivity2;

import tv.ip.school.box.R;

public class WebAccessActivity extends BaseActivity2 {
	public Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_web_access);

		toolbar = findViewById(R.id.app_bar);

		if (toolbar != null) {
			toolbar.setTitle(getString(R.string.web_access));

			setSupportActionBar(toolbar);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		TextView tokenText = (TextView) findViewById(R.id.txt_token);

		// If reading or lowercasing the token throws, for example when no token is set, the field
		// keeps its layout text and the screen still opens.
		try {
			tokenText.setText(controller.settings.webToken.toLowerCase());
		} catch (Exception e) {

		}

		TextView instructionsText = (TextView) findViewById(R.id.txt_instructions);

		instructionsText.setText(getString(R.string.access_web_instruction, getString(R.string.web_url)));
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
