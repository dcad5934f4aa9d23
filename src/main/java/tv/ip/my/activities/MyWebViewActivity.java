/*
 * Hosts a web page and decides from the start URL's host whether to load it through an
 * authenticated wrapper, hand it to another app, forward it to MyUriActivity, or load it as is.
 * Pages reach the app through the myiptvAppInterface bridge. A sendLinkToUsers call stores the
 * link in pendingLink and opens MyUserListActivity with request code 100, and onActivityResult
 * then sends that link as a private message to every nick picked.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.ui.listeners.WebViewActivity;
import app.chat.AppContext;
import app.channel.model.ChatMessage;
import app.database.ChatDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWebViewActivity extends WebViewActivity
{
	public String pendingLink = "";
	public Menu optionsMenu;

	// Hosts carregados pelo webapp autenticado.
	public Set<String> internalHosts = new HashSet<>();

	// Hosts abertos em um app externo
    public Set<String> rewardHosts   = new HashSet<>();
	// Hosts encaminhados ao MyUriActivity
    public Set<String> chatHosts   = new HashSet<>();

	// O botao do chat e ativado pelo intent ou para os hosts internos
	public boolean chatEnabled = false;

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 100 is the multi-user pick started from sendObject, whose result carries
		// the picked nicks as a JSON array string.
		if(requestCode == 100)
		{
			if(resultCode == RESULT_OK)
			{
				String users = data.getStringExtra("users");

				if(users != null)
				{
					try
					{
						JSONArray usersArray = new JSONArray(users);

						for(int i = 0; i < usersArray.length(); i++)
						{
							// pendingLink is parsed again for each nick so every recipient gets
							// its own message object; a JSON error stops the loop, while messages
							// already sent to earlier nicks stay sent.
							ChatMessage newMsg = ChatMessage.parseShareString(pendingLink);

							newMsg.targetUser = usersArray.getString(i);

							newMsg.sender = controller.getNickname();
							newMsg.status = 2;
							newMsg.timestamp = AppContext.instance.getServerTime();
							newMsg.direction = 1;
							newMsg.sequence = ChatDatabase.instance.addPrivateMessage(newMsg);

							ChatDatabase.instance.setChatting(newMsg.targetUser, true);

							controller.sendMessage(newMsg, false);

						}
					}
					catch(JSONException e)
					{
							e.printStackTrace();
					}
				}
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Portrait shows the toolbar and system bars; any other orientation hides both so the page
		// fills the screen.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			toolbar.setVisibility(View.VISIBLE);
			showSystemUi();
		}
		else
		{
			toolbar.setVisibility(View.GONE);
			hideSystemUi();
		}
	}



	@Override
	@SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "JavascriptInterface"})
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (startUrl == null)
		{
			finish();
			return;
		}

		// URLs the base activity does not allow here skip the host checks below: they are either
		// offered in a dialog or opened externally, and onCreate returns without finishing.
		if (!isUrlAllowedInWebView(startUrl))
		{
			if (forceOpenInWebView)
			{
				showOpenExternalDialog(startUrl, true, null);
			}
			else
			{
				openExternally(startUrl, true, null);
			}

			return;
		}

		// An entry may carry a path after the host, in which case matchesHostEntry also requires
		// the URL path to start with it.
		internalHosts.add("manoapp.com.br/games");
		internalHosts.add("manogames.ip.tv");

		rewardHosts.add("respondaeganhe.mano.tv");

        chatHosts.add("get.mano.tv");
        chatHosts.add("baixe.mano.tv");

        chatHosts.add("watch.mano.tv");
        chatHosts.add("assista.mano.tv");

        chatHosts.add("chat.mano.tv");

        chatHosts.add("call.mano.tv");
        chatHosts.add("videocall.mano.tv");

		chatEnabled = getIntent().getBooleanExtra("ENABLE_CHAT", false);

		webView.clearCache(false);

		try
		{
			webView.addJavascriptInterface(new AppInterface(this), "myiptvAppInterface");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}


		Uri url = Uri.parse(startUrl);

		String scheme = url.getScheme();
		if (scheme == null)
			scheme = "http";

		Uri hostUri = url.getScheme() == null ? Uri.parse(scheme + "://" + startUrl) : url;


		boolean urlOnlyInternal = false;
		for (String host : internalHosts)
		{
			if (matchesHostEntry(hostUri, host))
			{
				urlOnlyInternal = true;
				break;
			}
		}

		boolean urlOnlyRewardHosts = false;

		// Each later set is tried only when no earlier one matched, so a host found in two sets
		// follows the first.
		if (!urlOnlyInternal)
		{
			for (String host : rewardHosts)
			{
				if (matchesHostEntry(hostUri, host))
				{
					urlOnlyRewardHosts = true;
					break;
				}
			}
		}

		boolean urlOnlyChat = false;

		if (!urlOnlyInternal && !urlOnlyRewardHosts)
		{
			for (String host : chatHosts)
			{
				if (matchesHostEntry(hostUri, host))
				{
					urlOnlyChat = true;
					break;
				}
			}
		}

		if (urlOnlyInternal)
		{
			String sha1;
			// The password travels as the uppercase hex of its SHA-1 digest: each byte becomes two
			// lowercase hex digits, so byte 0x0a gives 0a, and the whole string is then uppercased
			// to 0A. If SHA-1 is unavailable the raw password is used.
			byte[] buffer = controller.getPassword().getBytes();
			MessageDigest crypt;

			try
			{
				crypt = MessageDigest.getInstance("SHA-1");
				byte[] digest = crypt.digest(buffer);

				StringBuilder hexString = new StringBuilder();
				for (byte aDigest : digest) {
					hexString.append(String.format("%02x", aDigest));
				}
				sha1 = String.format("%s", hexString.toString().toUpperCase());
			}
			catch (NoSuchAlgorithmException e)
			{
				sha1 = controller.getPassword();
				Log.e("MyWebViewActivity", "Missing SHA-1 algorithm");
			}

			// The start URL is wrapped: it travels as the url query parameter along with channel
			// and nick, and the wrapper address is what gets loaded.
			url= new Uri.Builder()
					.scheme("https")
					.encodedAuthority("mas.ip.tv/webapp")
					.appendQueryParameter("url", startUrl)
					.appendQueryParameter("channel", controller.channelId)
					.appendQueryParameter("user", controller.getNickname())
					.build();

			Map<String, String> httpHeaders = new HashMap<String, String>();

			// The credentials are nick and hash joined by a colon and Base64-encoded with NO_WRAP,
			// so a long value never puts a line break into the header.
			httpHeaders.put("Authorization", "Basic " + Base64.encodeToString(String.format(Locale.ENGLISH, "%s:%s", controller.getNickname(), sha1).getBytes(), Base64.NO_WRAP));

			Log.d("MyApplication", "onCreate: "+url.toString());
			webView.loadUrl(url.toString(), httpHeaders);

			chatEnabled = true;
		}
		else
		{
			if(urlOnlyRewardHosts)
			{
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Reward hosts open in an app the user chooses and this activity closes; if
					// starting fails, the exception is logged and the activity stays open with
					// nothing loaded.
					startActivity(Intent.createChooser(intent, "Abrir com ..."));
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (urlOnlyChat)
			{
				try
				{
					// Chat hosts are passed on as the intent data for MyUriActivity, and this
					// activity closes.
					Intent intent = new Intent(this, MyUriActivity.class);
					intent.setData(url);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);

					finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Log.d("MyApplication", "onCreate: "+startUrl);
				webView.loadUrl(startUrl);
			}
		}

    }

	/**
	 * Matches an entry written as host or host/path. The host compares case-insensitively, and
	 * with a path the URL's lowercased path must start with the entry's path, so entry h/games
	 * matches h/Games/x but not h/other. A URI with no host never matches.
	 */
	private static boolean matchesHostEntry(Uri uri, String entry)
	{
		String host = uri.getHost();
		if (host == null)
			return false;

		int slash = entry.indexOf('/');
		String entryHost = slash >= 0 ? entry.substring(0, slash) : entry;
		if (!host.equalsIgnoreCase(entryHost))
			return false;
		if (slash < 0)
			return true;

		String path = uri.getPath();
		return path != null && path.toLowerCase().startsWith(entry.substring(slash));
	}

	@Override
	public void onLoadError(WebView view, int errorCode, String description, String failingUrl)
	{
		view.stopLoading();

		// -10 is WebViewClient.ERROR_UNSUPPORTED_SCHEME: the view is blanked, the URL goes to an
		// app chooser and the activity closes. If no chooser can start, control falls through to
		// the error page below.
		if (errorCode == -10)
		{
			view.loadData(
					"<html><head><title></title></head><body><h1></h1><p></p><p></p></body></html>",
					"text/html",
					"utf-8");


			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(Intent.createChooser(intent, "Abrir com ..."));

				finish();
				return;
			}
			catch (Exception ignored)
			{
				ignored.printStackTrace();
			}

		}

		view.loadData(
				String.format("<html><head><title>%s</title></head>" +
										"<body><h1>%s</h1><p>%s</p><p>%s</p></body></html>",

								getString(tv.ip.school.box.R.string.webview_error_title),
								getString(tv.ip.school.box.R.string.webview_error_title),
								getString(tv.ip.school.box.R.string.webview_error_message),
								description),

						"text/html",
						"utf-8");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(tv.ip.school.box.R.menu.menu_webview, menu);

		try
		{
			MenuItem chatItem = menu.findItem(tv.ip.school.box.R.id.action_chat);
			MenuItem openInChromeItem = menu.findItem(tv.ip.school.box.R.id.open_in_chrome);
			MenuItem shareItem = menu.findItem(tv.ip.school.box.R.id.share);

			if (chatEnabled)
				chatItem.setVisible(true);
			else
				chatItem.setVisible(false);

			final Uri uri = Uri.parse(startUrl);

			// Open-in-browser and share are hidden only when the start host equals an
			// internalHosts entry exactly.
			if (uri != null && uri.getHost() != null && internalHosts.contains(uri.getHost()))
			{
				openInChromeItem.setVisible(false);
				shareItem.setVisible(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		optionsMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == tv.ip.school.box.R.id.action_chat)
		{
			Intent intent = new Intent(this, MyConversationListActivity.class);

			try
			{
				startActivity(intent);
			}
			catch (Exception e)
			{
			}
		}
		else if (id == tv.ip.school.box.R.id.reload)
		{
			webView.reload();
		}
		else if (id == tv.ip.school.box.R.id.open_in_chrome)
		{
			try
			{
				// Opens the page currently shown, which can differ from startUrl after navigation,
				// while share below always sends startUrl.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Intent chooserIntent = Intent.createChooser(intent, "Abrir com ...");

				startActivity(chooserIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (id == tv.ip.school.box.R.id.share)
		{
			String shareTitle = getString(tv.ip.school.box.R.string.share_title);

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, startUrl);

			Intent chooserIntent = Intent.createChooser(sharingIntent, shareTitle);

			try
			{
				startActivity(chooserIntent);
			}
			catch (Exception e)
			{
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		try
		{
			webView.removeJavascriptInterface("myiptvAppInterface");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Exposes app calls to page scripts; following Android's JavascriptInterface rules, these
	 * methods run on a WebView background thread, not the main thread.
	 */
	public class AppInterface extends JsBridge
	{
		//region LIFECYCLE

		public AppInterface(Context context)
		{
			super(context);
		}
		//endregion

		//region JS CALLBACKS
		@Override
		@JavascriptInterface
		public String getNick()
		{
			return controller.getNickname();
		}

		@Override
		@JavascriptInterface
		public String getObject(String key)
		{
			Log.d("MyApplication", "getObject: " + key);

			// Returns an empty JSON object for every key.
			return "{}";
		}

		@Override
		@JavascriptInterface
		public void close()
		{
			finish();
		}

		@Override
		@JavascriptInterface
		public void sendObject(String type, String json)
		{
			Log.d("MyApplication", "type: " + type + " - sendObject: "+json);

			// Only sendLinkToUsers is handled; a payload without href is dropped silently and
			// invalid JSON only logs a stack trace.
			if(type.equalsIgnoreCase("sendLinkToUsers"))
			{
				JSONObject jObj = null;

				try
				{
					jObj = new JSONObject(json);

					if(jObj.has("href"))
					{
						// The raw JSON is kept behind a link= prefix for
						// ChatMessage.parseShareString once users are picked. EXTRA_TYPE 1 keeps
						// groups out of the picker, and request code 100 routes the answer to
						// onActivityResult.
						pendingLink = "link="+json;

						Intent intent = new Intent(MyWebViewActivity.this, MyUserListActivity.class);
						intent.putExtra("EXTRA_TYPE", 1);
						intent.putExtra("ACTION_CHOSE_MULTIPLE", true);

						startActivityForResult(intent, 100);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		//endregion
	}

}
