/*
 * Lets a user enter an inviter code, checks it as they type, and then submits it as a profile
 * update. Typing is debounced through handler and checkCodeRunnable, which asks
 * getUserBasicProfile about the typed text and reports the result in errorView through showHint
 * while progressBar spins. The send action or the finish button calls submitInvitation, which
 * sends {"inviter": code} with the session's device credentials under a ConnectionTask and
 * finishes the activity on success. Callback results are posted with runOnUiThread before they
 * touch views or connectionTask.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.UserAccount;
import app.database.ChatDatabase;
import app.media.ConnectionTask;
import app.media.Notification;
import app.ui.listeners.BaseActivity2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class GetExtraLifeActivity extends BaseActivity2 {

	public static final int NO_FLAG = 0;
	/**
	 * It is built with the no-argument constructor while the activity is created, so it binds to
	 * that thread's looper and runs posted checks there.
	 */
	public Handler handler = new Handler();

	public EditText invitationInput;
	public TextView errorView;
	public ProgressBar progressBar;
	public Runnable checkCodeRunnable;
	/**
	 * Replaces any current hint text and color and makes errorView visible; color and text are
	 * resource ids.
	 */
	public static void showHint(GetExtraLifeActivity ctxt, int color, int text) {
		ctxt.errorView.setText(ctxt.getString(text));
		ctxt.errorView.setTextColor(AppContext.resolveColor(ctxt,color));
		ctxt.errorView.setVisibility(View.VISIBLE);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_invitation_code_screen);

		final TextView txtInvitationCode = findViewById(R.id.invitation_code_message);
		String msg = getString(R.string.registration_extra_life_html_msg);
		// Formats the resolved color as hex and drops the first two digits, which are the alpha
		// byte of an opaque color: 0xFF3366CC becomes "ff3366cc" and then "#3366cc".
		String accentColor = "#" + String.format("%x", AppContext.resolveColor(this,R.color.mainColor)).substring(2);
		// Every #COLOR# placeholder in the HTML message receives that hex color before rendering.
		String replacedMsg = msg.replaceAll("#COLOR#",accentColor);

		Log.d("REGISTRATIONLOG",replacedMsg);

		txtInvitationCode.setText(Html.fromHtml(replacedMsg));

		invitationInput = (EditText) findViewById(R.id.txt_invitation_code);
		findViewById(R.id.invitation_code_view);
		errorView = findViewById(R.id.error_profile_invitation);
		progressBar = findViewById(R.id.progress_profile_invitation);
		checkCodeRunnable = new Runnable(){ public void run(){
			// The field is read when the runnable fires, not when it was posted, so the latest
			// text is checked.
			controller.servicesController.getUserBasicProfile(invitationInput.getText().toString(), new JsonResponseCallback() {
				@Override
				public void onRequestError(RequestException error, Object payload, Notification.NotificationType notificationType) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(error != null) {
								// Only a 404 produces the unavailable hint. Any other error, or a
								// null one, just hides the spinner and shows no message.
								if (error.code == 404) {
									showHint(GetExtraLifeActivity.this, R.color.nick_hint_error, R.string.invitation_hint_unavailable);
								}
							}
							progressBar.setVisibility(View.GONE);
						}
					});
				}
					@Override
				public void onResponseSuccess(Object payload, Notification.NotificationType notificationType) throws JSONException {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showHint(GetExtraLifeActivity.this, R.color.nick_hint_success, R.string.invitation_hint_available);
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			});

		}};

		invitationInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit cancels the pending check and posts it again 1000 ms later. Typing
				// "abc" quickly therefore sends one request, 1 s after the "c".
				if(s.length() >= 1) {
					errorView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					handler.removeCallbacks(checkCodeRunnable);
					handler.postDelayed(checkCodeRunnable, 1000);
					errorView.setVisibility(View.GONE);
				} else {
					// Clearing the field cancels any pending check and hides both the hint and the
					// spinner. A request already in flight can still show a hint when it returns.
					handler.removeCallbacks(checkCodeRunnable);
					errorView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		invitationInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME send action submits and is consumed; other actions fall through
				// with false.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					submitInvitation();
					return true;
				}
				return false;
			}
		});

		Button finishButton = findViewById(R.id.registerFinish);
		finishButton.setText(R.string.send);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitInvitation();
			}
		});
	}

	public void submitInvitation() {

		String code = invitationInput.getText().toString();
		try {
			JSONObject dados = new JSONObject();
			dados.put("inviter", code);
			ConnectionTask.ConnectionStep current_step = ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST;
			// Any earlier task is cancelled first, so repeated submits leave only one task active.
			if (connectionTask != null) {
				connectionTask.cancel();
				connectionTask = null;
			}
			connectionTask = ConnectionTask.create(GetExtraLifeActivity.this, GetExtraLifeActivity.this, current_step, 60000);
			ConnectionTask.start(connectionTask, GetExtraLifeActivity.this);

			UserAccount account = controller.settings.session;
			// The inviter JSON is sent as a string, together with the stored session's device id
			// and password.
			controller.servicesController.updateProfileJson(dados.toString(),account.deviceId,account.devicePassword, new JsonResponseCallback() {

				@Override
				public void onRequestError(RequestException error, Object payload, Notification.NotificationType notificationType) {

					try {
						if(error != null) {
							if (error.payload != null) {
								JSONArray dataArray = new JSONArray((String) error.payload);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// On failure the task is cancelled but the activity stays open and shows no
					// message, so the user can submit again.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (connectionTask != null) {
								connectionTask.cancel();
								connectionTask = null;
							}
						}
					});
				}
				@Override
				public void onResponseSuccess(Object payload, Notification.NotificationType notificationType) throws JSONException {
					// The need_complete_profile_key setting is removed in the callback itself,
					// before the activity is closed on the UI thread.
					ChatDatabase.instance.deleteSetting("need_complete_profile_key");
					Objects.requireNonNull(controller.settings);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (connectionTask != null) {
								connectionTask.cancel();
								connectionTask = null;
							}

							finish();
						}
					});
				}
			});

		} catch (JSONException e1) {
			// If building the JSON fails, no task is started and no request is sent; nothing is
			// shown to the user.
			e1.printStackTrace();
		}
	}
}
