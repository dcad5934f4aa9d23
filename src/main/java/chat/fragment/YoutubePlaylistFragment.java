/*
 * Playlist editor screen. It copies the shared YouTube player's current playlist and lets the user
 * add entries by pasting a YouTube URL, previewing each one in an embedded WebView player. The URL
 * watcher builds the preview page from the yt_player.html asset, and the page reports back through
 * PlayerBridge, whose callbacks run on a WebView background thread and post UI work to the main
 * looper. A state change from the preview enables saving and fills in title and duration, while an
 * error discards the entry being edited. Edits stay in playlistData and playlistItems until
 * btn_save sends them, with the four option checkboxes, through setChannelMode.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import app.chat.AppContext;
import app.media.AppLog;
import app.media.MediaSource;
import app.media.NotificationAdapter;
import app.youtube.player.PlayerObserver;
import app.youtube.player.PlaylistItem;
import app.youtube.player.PlaylistState;
import app.youtube.player.YouTubePlayer;
import app.youtube.player.YouTubePlayer.PlayerState;
import tv.ip.my.util.DynamicListView;

public class YoutubePlaylistFragment extends Fragment implements DynamicListView.ItemListener, PlayerObserver {
	/**
	 * Row index last reported by the list view; -1 means no row is selected.
	 */
	public int                    selectedPosition = -1;
	/**
	 * Set by onPlayerError and cleared by onPlayerReady. While set, state changes from the preview
	 * are ignored.
	 */
	public boolean                playerErrored    = false;
	public PlayerState            playerState      = PlayerState.UNSTARTED;
	public DynamicListView        playlistView;
	public NotificationAdapter    playlistAdapter;
	/**
	 * Rows shown by the adapter. This list must stay in the same order as playlistData.mediaList,
	 * because the save handler reuses one index for both lists.
	 */
	public ArrayList<MediaSource> playlistItems;
	/**
	 * Local copy of the player's playlist that is edited here. It is sent to the channel only from
	 * btn_save.
	 */
	public PlaylistState          playlistData;
	public WebView                playerWebView;
	/**
	 * Entry being built from the two text fields. It is null when no edit is in progress, and the
	 * next keystroke then creates a new one.
	 */
	public PlaylistItem           editedEntry;
	public View                   editPanel;
	public View                   dataPanel;
	public View                   loaderPanel;
	/**
	 * Shown whenever local edits differ from what was last sent, and hidden again after sending.
	 */
	public View                   savePanel;
	public EditText               urlInput;
	public EditText               nameInput;
	public Button                 saveButton;
	public Button                 cancelButton;
	public CheckBox               loopCheckBox;
	public CheckBox               autoPlayCheckBox;
	public CheckBox               showControlsCheckBox;
	public CheckBox               tvModeCheckBox;
	public WebSettings            webViewSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen with the shared player so it can reach the editor; onDestroy clears it
		// again.
		AppContext.instance.youtubePlayer.playlist = this;
		AppContext.instance.youtubePlayer.pause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View  view;

		// the inherited field R hides the resource class, so it is written out in full
		view = inflater.inflate(tv.ip.school.box.R.layout.fragment_setup_yt_playlist, container, false);

		playlistView = (DynamicListView) view.findViewById(tv.ip.school.box.R.id.listView);
		playlistItems = new ArrayList<>();
		playlistAdapter = new NotificationAdapter(getContext(), tv.ip.school.box.R.layout.playlist_list_row, playlistItems, playlistView);
		playlistView.setListener(this);
		playlistView.setAdapter(playlistAdapter);
		playlistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		((ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getActivity().getSupportFragmentManager().popBackStack();
				} catch (Exception e) {
				}
			}
		});

		((ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new edit starts with no entry, and saving stays disabled until the preview
				// player reports a state change.
				editPanel.setVisibility(View.VISIBLE);
				editedEntry = null;
				saveButton.setEnabled(false);
				saveButton.setAlpha(0.5f);
			}
		});

		editPanel = view.findViewById(tv.ip.school.box.R.id.view_edit_video);
		urlInput = (EditText) view.findViewById(tv.ip.school.box.R.id.edit_video_txt_url);
		nameInput = (EditText) view.findViewById(tv.ip.school.box.R.id.edit_video_txt_name);
		cancelButton = (Button) view.findViewById(tv.ip.school.box.R.id.edit_video_btn_cancel);
		saveButton = (Button) view.findViewById(tv.ip.school.box.R.id.edit_video_btn_save);
		playerWebView = (WebView) view.findViewById(tv.ip.school.box.R.id.edit_video_webview);
		dataPanel = view.findViewById(tv.ip.school.box.R.id.video_data_view);
		loaderPanel = view.findViewById(tv.ip.school.box.R.id.loader_view);
		dataPanel.setVisibility(View.GONE);
		loaderPanel.setVisibility(View.GONE);

		savePanel = view.findViewById(tv.ip.school.box.R.id.view_save);
		autoPlayCheckBox = (CheckBox  ) view.findViewById(tv.ip.school.box.R.id.check_auto_play);
		showControlsCheckBox = (CheckBox  ) view.findViewById(tv.ip.school.box.R.id.check_show_controls);
		tvModeCheckBox   = (CheckBox  ) view.findViewById(tv.ip.school.box.R.id.check_tv_mode);
		loopCheckBox   = (CheckBox  ) view.findViewById(tv.ip.school.box.R.id.check_loop);

		((Button) view.findViewById(tv.ip.school.box.R.id.btn_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String     data, shared, command;
				JSONObject object;

				// The checkbox states are copied in only at send time. Clicking a checkbox just
				// reveals the save panel.
				playlistData.autoPlay = autoPlayCheckBox.isChecked();
				playlistData.showControls = showControlsCheckBox.isChecked();
				playlistData.tvMode = tvModeCheckBox.isChecked();
				playlistData.loop = loopCheckBox.isChecked();

				data = playlistData.toJson();
				object = new JSONObject();
				try {
					// Window info is optional. Any failure while reading it leaves "wf" out of the
					// payload.
					shared = AppContext.instance.focusedWindowInfo.toJson();
					if (shared != null) {
						object.put("wf", new JSONObject(shared).getJSONObject("wf"));
					}
				} catch (Exception e) {
				}
				// The payload keeps only the "yt" and "wf" objects. For example, if toJson gives
				// text with no "yt" key, the exception leaves object empty and the raw toJson text
				// is sent unchanged.
				if (data != null) {
					try {
						object.put("yt", new JSONObject(data).getJSONObject("yt"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (object.has("yt") || object.has("wf")) {
					data = object.toString();
				}

				// The command is "-C" with empty data only when playlistData.toJson() returned
				// null and no "wf" was added. Every other case sends "+C".
				if (data == null) {
					command = "-C";
					data = "";
				} else {
					command = "+C";
				}
				AppContext.instance.setChannelMode(AppContext.instance.channelId, command, data);
				savePanel.setVisibility(View.GONE);
			}
		});

		autoPlayCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				savePanel.setVisibility(View.VISIBLE);
			}
		});

		showControlsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				savePanel.setVisibility(View.VISIBLE);
			}
		});

		tvModeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				savePanel.setVisibility(View.VISIBLE);
			}
		});

		loopCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				savePanel.setVisibility(View.VISIBLE);
			}
		});

		urlInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String  url, id, prefix, html, origin, videoParam, listParam, page, baseUrl;
				boolean isPlaylist;

				// The URL field feeds editedEntry.title, as encodeUrl's prefix followed by the
				// extracted id. Text that is not a YouTube URL only hides the preview panels.
				url = urlInput.getText().toString();
				if (YouTubePlayer.isYoutubeUrl(url)) {
					prefix = YouTubePlayer.encodeUrl(url);
					id = YouTubePlayer.extractId(url);
					isPlaylist = YouTubePlayer.isPlaylistUrl(url);

					if (editedEntry == null) {
						editedEntry = new PlaylistItem("", prefix.concat(id), isPlaylist);
					} else {
						editedEntry.title = prefix.concat(id);
					}

					// The loader stays visible until the preview page calls back with either a
					// state change or an error.
					loaderPanel.setVisibility(View.VISIBLE);
					dataPanel.setVisibility(View.GONE);

					try {
						// If the template asset cannot be read, the method returns with the loader
						// still showing and no page loaded.
						InputStream is = getContext().getAssets().open("yt_player.html");
						int size = is.available();

						byte[] buffer = new byte[size];
						is.read(buffer);

						html = new String(buffer, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// One origin string serves as both the player's 'origin' var and the page's
					// base URL, so the two always agree.
					origin = "https://" + AppContext.instance.settings.appNameId + ".android";
					videoParam = "";
					// Exactly one of videoParam and listParam is filled. Both are spliced into the
					// options object, which then fills the template through String.format. Any
					// other percent sign in yt_player.html must be written as %% for String.format
					// to accept it. Locale.ENGLISH keeps the %d values in ASCII digits.
					if (isPlaylist) {
						listParam = String.format("'listType': 'list','list': '%s',", id);
					} else {
						videoParam = String.format("videoId: '%s',", id);
						listParam = "";
					}

					// player options object inserted into the yt_player.html template
					page = String.format(html, String.format(Locale.ENGLISH, "{" +
						"height: '100%%'," +
						"width: '100%%'," +
						"%s" +
						"playerVars: {" +
						"%s" +
						"'autoplay': %d," +
						"'start': %d," +
						"'controls': 1," +
						"'color': 'white'," +
						"'fs': 0," +
						"'rel': 0," +
						"'origin': '%s'," +
						"'modestbranding': 1," +
						"'showinfo': 0" +
						"}," +
						"events: {" +
						"'onReady': onPlayerReady," +
						"'onStateChange': onPlayerStateChange," +
						"'onPlaybackQualityChange': onPlayerPlaybackQualityChange," +
						"'onError': onPlayerError" +
						"}"+ "}",
						videoParam,
						listParam,
						1,
						0,
						origin));
					baseUrl = origin.concat("/").concat(AppContext.instance.settings.playlistPath);
					playerWebView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", "");

					// Keeps the shared app player paused while the preview loads and may start
					// playing.
					AppContext.instance.youtubePlayer.pause();
				} else {
					dataPanel.setVisibility(View.GONE);
					loaderPanel.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The name field feeds editedEntry.url. A name typed before any URL creates the
				// entry with an empty title.
				if (editedEntry == null) {
					editedEntry = new PlaylistItem(nameInput.getText().toString(), "", YouTubePlayer.isPlaylistUrl(nameInput.getText().toString()));
				} else {
					editedEntry.url = (nameInput.getText().toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Saving needs both a video id and a non-empty name. An entry equal to one already
				// in the list replaces it at the same index, and a new entry is appended.
				if (editedEntry != null && !editedEntry.getVideoId().isEmpty() && !editedEntry.url.isEmpty()) {
					int pos = playlistData.mediaList.indexOf(editedEntry);

					playlistData.mediaList.remove(editedEntry);
					if (pos < 0) {
						playlistData.mediaList.add(editedEntry);
					} else {
						playlistData.mediaList.add(pos, editedEntry);
					}

					playlistItems.remove(editedEntry);
					if (pos < 0) {
						playlistItems.add(editedEntry);
					} else {
						playlistItems.add(pos, editedEntry);
					}

					editedEntry = null;

					editPanel.setVisibility(View.GONE);
					savePanel.setVisibility(View.VISIBLE);
					playlistAdapter.notifyDataSetChanged();

					urlInput.setText("");
					nameInput.setText("");

					// Stops the preview, then swaps in an empty page so the embedded player is
					// torn down until the next URL is entered.
					new Handler(Looper.getMainLooper()).post(new StopVideoTask(YoutubePlaylistFragment.this));
					playerWebView.stopLoading();
					playerWebView.loadDataWithBaseURL("", "<html></html>", "text/html", "UTF-8", "");
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discards the edit without touching either list. The preview is torn down the
				// same way as after a save.
				editedEntry = null;
				urlInput.setText("");
				nameInput.setText("");
				editPanel.setVisibility(View.GONE);

				new Handler(Looper.getMainLooper()).post(new StopVideoTask(YoutubePlaylistFragment.this));
				playerWebView.stopLoading();
				playerWebView.loadDataWithBaseURL("", "<html></html>", "text/html", "UTF-8", "");
			}
		});

		// The list is copied, so adding or removing rows here leaves the player's cursor list
		// unchanged until the channel mode is sent. The PlaylistItem objects themselves are still
		// shared with the cursor.
		playlistData = AppContext.instance.youtubePlayer.cursor;
		if (playlistData != null) {
			PlaylistState item = new PlaylistState("");
			item.mediaList = new ArrayList<>(playlistData.mediaList);
			item.autoPlay = playlistData.autoPlay;
			item.loop = playlistData.loop;
			item.showControls = playlistData.showControls;
			item.tvMode = playlistData.tvMode;
			playlistData = item;
		} else {
			playlistData = new PlaylistState("");
		}
		playlistItems.clear();
		if (playlistData != null) {
			playlistItems.addAll(playlistData.mediaList);
			autoPlayCheckBox.setChecked(playlistData.autoPlay);
			showControlsCheckBox.setChecked(playlistData.showControls);
			tvModeCheckBox.setChecked(playlistData.tvMode);
			loopCheckBox.setChecked(playlistData.loop);
		}
		playlistView.setMediaList(playlistItems);

		playlistAdapter.notifyDataSetChanged();

		// Cookies, including third-party ones on API 21 and up, are accepted for the embedded
		// player page.
		CookieManager.getInstance().setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			CookieManager.getInstance().setAcceptThirdPartyCookies(playerWebView, true);

		webViewSettings = playerWebView.getSettings();

		webViewSettings.setSupportZoom(false);
		webViewSettings.setBuiltInZoomControls(false);
		webViewSettings.setDisplayZoomControls(false);
		webViewSettings.setJavaScriptEnabled(true);
		// A mobile Chrome user agent is built from this device's Android release, model and build
		// id.
		webViewSettings.setUserAgentString("Mozilla/5.0 (Linux; Android {{VERSION.RELEASE}}; {{MODEL}} Build/{{ID}}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36"
			.replace("{{VERSION.RELEASE}}", Build.VERSION.RELEASE)
			.replace("{{MODEL}}", Build.MODEL)
			.replace("{{ID}}", Build.ID));
		// Lets the preview start playing from the posted PlayVideoTask without a user tap.
		webViewSettings.setMediaPlaybackRequiresUserGesture(false);

		if (AppContext.debugEnabled) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The page loads from an https base URL and is allowed mixed content on API 21 and up.
			webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		playerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// Script in the loaded page reaches PlayerBridge's @JavascriptInterface methods under this
		// name.
		playerWebView.addJavascriptInterface(new PlayerBridge(getContext()), "WebAppPlayerInterface");

		return view;
	}

	@Override
	public void onItemSelected(int position) {
		selectedPosition = position;
	}

	/**
	 * Receives callbacks from the preview page's player. Its methods run on a WebView background
	 * thread, so any view change is posted to the main looper.
	 */
	public class PlayerBridge {

		public PlayerBridge(Context context) {
		}

		@JavascriptInterface
		public void onPlayerError(int error) {
			String text;

			if (AppContext.debugEnabled) {
				Log.d("WEBVIEWLOG", "onPlayerError() - " + error);
			}

			// Codes 5, 100, 101 and 150 have their own messages. Any other code falls back to the
			// generic message.
			playerState = PlayerState.UNSTARTED;
			playerErrored = true;
			switch (error) {
				case 5:
					text = "O conteúdo solicitado não pode ser reproduzido em um player HTML5 ou ocorreu outro erro relacionado ao player HTML5.";
					break;
				case 100:
					text = "O vídeo solicitado não foi encontrado. Este erro ocorre quando um vídeo é removido (por qualquer motivo) ou marcado como privado.";
					break;
				case 101:
				case 150:
					text = "O proprietário do vídeo solicitado não permite que ele seja reproduzido em players incorporados.";
					break;
				default:
					text = "URL inválida";
			}
			final String s = text;

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					loaderPanel.setVisibility(View.GONE);
					dataPanel.setVisibility(View.GONE);

					// The dialog is built only while the fragment is attached, and shown only if
					// the activity is not finishing. The save button is disabled and the entry
					// dropped either way.
					if (getActivity() != null && getContext() != null) {
						AlertDialog dialog = new AlertDialog.Builder(getContext())
							.setMessage(s).setPositiveButton(tv.ip.school.box.R.string.close, new CloseErrorDialogListener(YoutubePlaylistFragment.this))
							.create();
						if (!getActivity().isFinishing()) {
							dialog.show();
						}
					}

					saveButton.setEnabled(false);
					saveButton.setAlpha(0.5f);
					editedEntry = null;
				}

			});
		}

		@JavascriptInterface
		public void onPlayerReady() {
			if (AppContext.debugEnabled) {
				Log.d("WEBVIEWLOG", "onPlayerReady()");
			}

			// Clears the error flag so later state changes are handled again, and pauses the
			// shared app player before the preview plays.
			playerState = PlayerState.UNSTARTED;
			playerErrored = false;
			AppContext.instance.youtubePlayer.pause();
			if (playerState == PlayerState.PLAYING) {
				new Handler(Looper.getMainLooper()).post(new PauseVideoTask(YoutubePlaylistFragment.this));
			} else {
				new Handler(Looper.getMainLooper()).post(new PlayVideoTask(YoutubePlaylistFragment.this));
			}
		}

		@JavascriptInterface
		public void onPlayerStateChange(int state, final String id, final String title, final int duration, final int time, boolean muted, final int volume, boolean live) {
			if (AppContext.debugEnabled) {
				Log.d("WYTPLAYERLOG", "onPlayerStateChange: " + PlayerState.fromCode(state).name() + ", ID: " + id + ", " + time + "/" + duration + " s, volume: " + volume + ", muted: " + muted);
			}
			// After an error, state reports are dropped until the next onPlayerReady.
			if (playerErrored) {
				return;
			}
			playerState = PlayerState.fromCode(state);

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loaderPanel.setVisibility(View.GONE);
					dataPanel.setVisibility(View.VISIBLE);
					// The video title fills the name field only when the user has not typed a
					// name. editedEntry.url and duration are then taken from that field and from
					// the player.
					if (nameInput.getText().toString().isEmpty()) {
						nameInput.setText(title);
					}
					saveButton.setEnabled(true);
					saveButton.setAlpha(1f);

					if (editedEntry != null) {
						editedEntry.url = (nameInput.getText().toString());
						editedEntry.duration = duration;
					}
				}
			});
		}

		@JavascriptInterface
		public void onResize() {
			// Only logs, and only when debugging is enabled.
			if (AppContext.debugEnabled) {
				Log.d("WEBVIEWLOG", "onResize()");
			}
		}

		@JavascriptInterface
		public void log(String s) {
			if (AppContext.debugEnabled) {
				AppLog.log("WEBVIEWLOG", "log: " + s);
			}
		}

		/**
		 * Only logs, and only when debugging is enabled.
		 */
		@JavascriptInterface
		public void onPlayerTimeEvent(int time) {
			if (AppContext.debugEnabled) {
				Log.d("WEBVIEWLOG", "onPlayerTimeEvent() " + time);
			}
		}


	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate and releases the preview WebView.
		AppContext.instance.youtubePlayer.playlist = null;
		playerWebView.destroy();
	}

	@Override
	public void onItemRemoved(int position) {
		// Removing the selected row only clears the selection. Any other removal copies the rows
		// back into playlistData.mediaList, casting each to PlaylistItem, and shows the save
		// panel.
		if (position == selectedPosition) {
			selectedPosition = -1;
		} else {
			playlistData.mediaList.clear();
			for (MediaSource item : playlistItems) {
				playlistData.mediaList.add((PlaylistItem) item);
			}
			savePanel.setVisibility(View.VISIBLE);
		}
	}
}
