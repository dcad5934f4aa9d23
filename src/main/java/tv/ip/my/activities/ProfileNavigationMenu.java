/*
 * Builds the profile side drawer as a custom layout. The constructor inflates the profile layout
 * into this view and looks up its rows and buttons. It hands each entry a click listener built
 * with this menu, so those listeners work through the public fields declared here. It shows or
 * hides entries from flags in the shared app settings and fills the name, phone, email, avatar and
 * lives rows from the current session. updateMenuItems later refreshes the web access entry and
 * the lives count, and sendCloseDrawerBroadcast asks in-process receivers to close the drawer.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.internal.ScrimInsetsFrameLayout;

import java.util.concurrent.TimeUnit;

import app.cache.SharedPageCache;
import app.chat.AppContext;
import app.chat.AppSettings;
import app.chat.UserAccount;
import app.ui.listeners.AboutClickListener;
import app.ui.listeners.AccountOptionsClickListener;
import app.ui.listeners.OpenChatSettingsClickListener;
import app.ui.listeners.GlassSessionClickListener;
import app.ui.listeners.InviteQuizClickListener;
import app.ui.listeners.LabsClickListener;
import app.ui.listeners.LogoutClickListener;
import app.ui.listeners.NavigationMenuTapListener;
import app.ui.listeners.OpenChatSettingsClickListener;
import app.ui.listeners.OpenEditProfileListener;
import app.ui.listeners.OpenExtraLifeListener;
import app.ui.listeners.OpenFollowersListClickListener;
import app.ui.listeners.OpenGroupListClickListener;
import app.ui.listeners.PrivacySettingsClickListener;
import app.ui.listeners.ProfileMenuItemListener;
import app.ui.listeners.ResetTapCounterTask;
import app.ui.listeners.UserListClickListener;
import app.ui.listeners.WebAccessClickListener;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class ProfileNavigationMenu extends ScrimInsetsFrameLayout {
	public Context context;
	public LayoutInflater inflater;
	public TextView emailText;
	public TextView phoneText;
	public TextView nicknameText;
	public TextView nameText;
	public TextView passwordText;
	public AppImageView avatarView;
	public AppContext appState;
	public TextView followersCountText;
	public TextView followingCountText;
	public TextView lifeCountText;
	public View lifeCountView;
	public AlertDialog dialog;
	public View emailRow, phoneRow;	
	public ImageButton editProfileButton;
	public Button changeTuneButton;
	public Button getExtraLifeButton;	
	public Button labsButton;
	public Button webAccessButton;
	/**
	 * Counter kept on the menu itself, so listeners given this menu can read and change it between
	 * taps.
	 */
	public int tapCount = 0;
	public Button phonePermissionButton;
	public View drawerPopup, drawerPopupOverlay;

	public void reset() {
	}

	public ProfileNavigationMenu(final Context context, AttributeSet attrs) {
		super(context, attrs);

		final long googleImpressionOfferThreshold = TimeUnit.HOURS.toMillis(1);
		
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children to this view. Every findViewById
		// call below depends on that and must come after it.
		inflater.inflate(R.layout.profile_navigation_menu, this);
		// Taken from the process-wide singleton; all later settings and session reads go through
		// it.
		appState = AppContext.instance;

		final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);

		phoneText = (TextView) findViewById(R.id.txt_profile_phone);
		nicknameText = (TextView) findViewById(R.id.txt_profile_nickname);
		nameText = (TextView) findViewById(R.id.txt_profile_name);
		emailText = (TextView) findViewById(R.id.txt_profile_email);
		passwordText = (TextView) findViewById(R.id.txt_profile_password);
		avatarView = (AppImageView) findViewById(R.id.imgAvatar);

		// Gives the password row the same typeface as the nickname row, so its dot hint matches
		// the other profile text.
		passwordText.setTypeface(nicknameText.getTypeface());

		phoneRow = findViewById(R.id.view_profile_phone);
		emailRow = findViewById(R.id.view_profile_email);

		editProfileButton = findViewById(R.id.btn_edit_profile);

		final View followingButton = findViewById(R.id.btn_followers);
		final View selectedChannelsButton = findViewById(R.id.btn_following);
		followersCountText = (TextView) findViewById(R.id.btn_followers_count);
		followingCountText = (TextView) findViewById(R.id.btn_following_count);
		final Button blockedButton = findViewById(R.id.btn_blocked);

		final Button privacyButton = findViewById(R.id.btn_privacy);
		final Button chatSettingsButton = findViewById(R.id.btn_chat_settings);
		final Button createGlassUserButton = (Button) findViewById(R.id.btn_create_glass_user);
		phonePermissionButton = (Button) findViewById(R.id.btn_phone_state_permission);
		final Button webchatButton = findViewById(R.id.btn_webchat);
		webAccessButton = (Button) findViewById(R.id.btn_web_access);
		final Button changeServerButton = (Button) findViewById(R.id.btn_change_server);		
		changeTuneButton = (Button) findViewById(R.id.btn_change_tune);
		final Button changeLoginButton = (Button) findViewById(R.id.btn_change_login);
		final Button aboutButton = findViewById(R.id.btn_about);
		final ImageButton uploadButton = (ImageButton) findViewById(R.id.btn_upload);
		final Button viewPublicProfileButton = (Button) findViewById(R.id.btn_view_public_profile);
		labsButton = (Button) findViewById(R.id.btn_labs);
		final View backofficeButton = findViewById(R.id.btn_backoffice);
		final Button accountButton = findViewById(R.id.btn_account);

		final View buttonBarView = findViewById(R.id.profile_buttons_view);
		final View lifeView = findViewById(R.id.life_view);
		
		// The life_view block stays hidden, while the separate lifeCountView is made visible
		// further down.
		lifeView.setVisibility(View.GONE);

		lifeCountView = findViewById(R.id.life_count_view);
		lifeCountText = (TextView) findViewById(R.id.life_count_txt);
		drawerPopup = findViewById(R.id.drawer_popup);
		drawerPopupOverlay = findViewById(R.id.drawer_popup_overlay);

		if (editProfileButton != null) {
			// Turning off profile editing only hides the button; its listener is still attached
			// below.
			if (appState.settings.isEditProfileDisabled()) {
				editProfileButton.setVisibility(View.GONE);
			}

			editProfileButton.setOnClickListener(new OpenEditProfileListener(this));
		}
		
		getExtraLifeButton = (Button) findViewById(R.id.btn_get_extra_life);
		getExtraLifeButton.setOnClickListener(new OpenExtraLifeListener(this));

		if (followingButton != null) {
			followingButton.setOnClickListener(new OpenFollowersListClickListener(this));
		}

		if (selectedChannelsButton != null) {
			selectedChannelsButton.setOnClickListener(new OpenGroupListClickListener(this));
		}

		if (chatSettingsButton != null) {
			chatSettingsButton.setOnClickListener(new OpenChatSettingsClickListener(this));
		}
		
		if (privacyButton != null) {
			privacyButton.setOnClickListener(new PrivacySettingsClickListener(this));
		}

		if (createGlassUserButton != null) {
			// The glass session entry is shown and wired only when the account has glass
			// privileges. Otherwise it is hidden and gets no listener.
			if (appState.settings.hasGlassPrivileges) {
				createGlassUserButton.setVisibility(VISIBLE);
				createGlassUserButton.setOnClickListener(new GlassSessionClickListener(this));
			} else {
				createGlassUserButton.setVisibility(View.GONE);
			}
		}

		if (webchatButton != null) {
			webchatButton.setVisibility(View.GONE);
		}

		if (webAccessButton != null) {
			webAccessButton.setOnClickListener(new WebAccessClickListener(this));

			// Shown only while a web token exists. updateMenuItems applies the same rule again
			// later.
			if (appState.settings.webToken != null) {
				webAccessButton.setVisibility(View.VISIBLE);
			} else {
				webAccessButton.setVisibility(View.GONE);
			}
		}

		AppSettings st = appState.settings;

		// All three conditions must hold, Java audio on and not a TV tuner build with the button
		// present. Otherwise the button keeps whatever visibility the layout gives it.
		if (st.useJavaAudio && !st.isTvTuner && changeServerButton != null) {
			changeServerButton.setVisibility(View.VISIBLE);
			changeServerButton.setOnClickListener(new ProfileMenuItemListener(this));
		}

		final SharedPageCache sp = SharedPageCache.getInstance();

		final int BOX_DEFAULT_PORT = AppSettings.defaultPort;

		if (changeLoginButton != null) {
			changeLoginButton.setVisibility(View.VISIBLE);
			changeLoginButton.setOnClickListener(new LogoutClickListener(this));
		}

		if (accountButton != null) {
			accountButton.setVisibility(View.VISIBLE);
			accountButton.setOnClickListener(new AccountOptionsClickListener(this));
		}

		if (blockedButton != null) {
			blockedButton.setOnClickListener(new UserListClickListener(this));
		}

		// Labs and change tune always start hidden here, although labs still gets its click
		// listener.
		labsButton.setVisibility(View.GONE);
		changeTuneButton.setVisibility(GONE);
		
		labsButton.setOnClickListener(new LabsClickListener(this));

		if (backofficeButton != null) {
			backofficeButton
					.setVisibility(View.GONE);
		}

		if (aboutButton != null) {
			aboutButton.setOnClickListener(new AboutClickListener(this));
		}

		lifeCountView.setVisibility(View.VISIBLE);

		// The session must be present and must return non-null phone and email strings, because
		// isEmpty is called on them directly.
		UserAccount account = appState.settings.session;

		String email;

		String fullPhone = account.getFullPhoneNumber();

		// An empty phone number hides the whole phone row instead of showing a blank value. The
		// email row below follows the same rule.
		if (fullPhone.isEmpty()) {
			phoneRow.setVisibility(View.GONE);
		} else {
			phoneText.setText(fullPhone);
		}

		email = appState.settings.session.userEmail;
		if (email.isEmpty()) {
			emailRow.setVisibility(View.GONE);
		} else {
			emailText.setText(email);
		}

		// With editing disabled the avatar is hidden. Otherwise the thumbnail URL built from the
		// device nick is loaded as a Uri.
		if (appState.settings.isEditProfileDisabled()) {
			avatarView.setVisibility(GONE);
		} else {
			String thumb = AppContext.instance.settings.getUserThumbUrl(account.deviceNick);

			avatarView.setImageURI(Uri.parse(thumb));
		}

		// The nickname comes from the app context's user name, while the name row comes from the
		// session's userName field.
		nicknameText.setText(appState.getUserName());
		nameText.setText(appState.settings.session.userName);
		// Only a fixed dot hint is shown. No password value is ever put in this field.
		passwordText.setHint("••••••••");

		// The count is written only when it is above zero. For zero, the text keeps its layout
		// value.
		if (appState.settings.getLivesCount() > 0) {
			lifeCountText.setText(String.valueOf(appState.settings.getLivesCount()));
		}

		// Taps on the lives row open the invite quiz flow through its own listener.
		lifeCountView.setOnClickListener(new InviteQuizClickListener(this));
		findViewById(R.id.labs_click).setOnClickListener(new NavigationMenuTapListener(this));

		// Task handed to the tap reset handler. It resets the tap counter that the labs_click
		// listener drives.
		tapResetRunnable = new ResetTapCounterTask(this);

		// These entries are hidden last, after their listeners were attached, so they stay
		// attached but cannot be reached.
		selectedChannelsButton.setVisibility(GONE);
		followingButton.setVisibility(GONE);
		blockedButton.setVisibility(GONE);
		privacyButton.setVisibility(GONE);
		chatSettingsButton.setVisibility(GONE);
	}

	public Runnable tapResetRunnable;	
	/**
	 * Field initializers run before the constructor body, so this Handler binds to the Looper of
	 * the thread that builds the view.
	 */
	public Handler tapResetHandler = new Handler();

	/**
	 * Static, so callers outside the view can pass the menu in; the menu is used only for its
	 * context. LocalBroadcastManager delivers the intent only to receivers registered in this
	 * process for the CLOSE_DRAWER_VIEW action.
	 */
	public static void sendCloseDrawerBroadcast(ProfileNavigationMenu menu) {
		Intent intent = new Intent("CLOSE_DRAWER_VIEW");
		LocalBroadcastManager.getInstance(menu.context).sendBroadcast(intent);
	}

	/**
	 * Brings the entries that depend on the account's state up to date while the drawer moves:
	 * the web access entry (shown once a web token exists) and the lives count.
	 */
	public void updateMenuItems() {
		if (webAccessButton != null) {
			webAccessButton.setVisibility(appState.settings.webToken != null ? View.VISIBLE : View.GONE);
		}
		// Applies the same rule as the constructor: when the count falls to zero, the number shown
		// before is left as it is.
		if (appState.settings.getLivesCount() > 0) {
			lifeCountText.setText(String.valueOf(appState.settings.getLivesCount()));
		}
	}
}
