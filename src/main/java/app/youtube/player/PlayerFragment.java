/*
 * Hosts an embedded YouTube player in a WebView and connects it to the app's YouTubePlayer
 * controller. loadVideo fills the bundled yt_player.html asset with the current playlist item's
 * player options and loads it under a base URL built from the app settings. If the context or web
 * view is not ready, loadVideo sets pendingLoad instead, and onResume replays it after its
 * one-time WebView setup. The page reports back through PlayerJsInterface, whose callbacks update
 * the shared fields (playerState, duration, position, volume, isLastItem) that BackwardCommand and
 * ForwardCommand read, and pass each change on to the controller. Play and pause travel the other
 * way as script calls posted to the main thread, while lastPlayingState records the wanted state
 * so that pauses not following a touch can be undone.
 */
package app.youtube.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.chat.AppContext;
import app.media.AppLog;
import app.media.Notification;
import app.ui.listeners.PlaybackCallbacks;
import app.ui.listeners.PlayerController;
import app.youtube.player.YouTubePlayer.PlayerState;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.ytPlayer.YtWebView;
import tv.ip.school.box.R;

public class PlayerFragment extends Fragment implements MyMainActivity.ListTabCallback, PlaybackCallbacks
{

    /**
     * Read by loadVideo, getContext, the video poster and the certificate dialog. loadVideo defers
     * through pendingLoad when the referent has been cleared.
     */
    public WeakReference<Context> contextRef;
    public WebSettings webSettings;

    /**
     * Taken from AppContext.instance when the fragment is constructed. It supplies the current
     * item and the autoplay and TV-mode flags, and it receives time events from the page.
     */
    public YouTubePlayer controller;

    /**
     * Last state reported by the page, reset to UNSTARTED when the player becomes ready.
     * togglePlayback chooses between pause and play from it.
     */
    public PlayerState playerState = PlayerState.UNSTARTED;
    /**
     * This field, position, volume and isLastItem hold a snapshot from the last state change that
     * onPlayerStateChange accepted. The forward and backward commands re-send them to the
     * controller.
     */
    public int duration;
    public int position;
    public PlayerChromeClient chromeClient;
    public YtWebView webView;
    /**
     * Guards the one-time WebView setup in onResume so that it runs only on the first resume.
     */
    public boolean webViewInitialized = false;
    /**
     * True from the first onProgressChanged until onPageFinished. refresh reloads the page while
     * it is set.
     */
    public boolean pageLoading = false;
    /**
     * Set by markNeedsReload after a load error and cleared when loadVideo starts a new load.
     * refresh reloads the page while it is set.
     */
    public boolean needsReload = false;
    public PlayerController eventSink;
    /**
     * Playback state the app last asked for, as opposed to playerState, which is what the page
     * last reported. onPlayerStateChange undoes a pause while this is PLAYING.
     */
    public PlayerState lastPlayingState = PlayerState.UNSTARTED;
    /**
     * ID of the video last loaded. State events naming another ID are dropped unless the current
     * item is a playlist.
     */
    public String videoId = "";
    public int volume;
    public boolean isLastItem;
    /**
     * Set when loadVideo cannot run yet. onResume clears it and calls loadVideo once.
     */
    public boolean pendingLoad = false;
    public ViewGroup rootView;

    public PlayerFragment()
    {
        // The controller is read from the app-wide context, so AppContext.instance must exist
        // before this fragment is created.
        controller = AppContext.instance.youtubePlayer;
    }

    /** The context the player page is built with (kept weakly: the screen may go away first). */
    public void setContext(Context context)
    {
        this.contextRef = new WeakReference<>(context);
    }

    /** The screen part that shows the player; it hears the long press on the player. */
    public void setView(PlayerController view)
    {
        // The long-press listener on the web view calls this sink, so it must be set before the
        // view can be long-pressed.
        this.eventSink = view;
    }

    @Override
    public void onAttach(Context context)
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onAttach()");

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedBundle)
    {
        super.onCreate(savedBundle);

    }

    public void loadVideo()
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "loadVideo()");

        // Nothing is loaded when the controller has no current item, and pendingLoad is not set in
        // that case.
        PlaylistItem item = controller.getCurrentItem();
        if (item == null) {
            return;
        }

        // Without a live context or a created web view, the load is deferred to onResume through
        // pendingLoad.
        if (this.contextRef.get() != null && webView != null)
        {
            videoId = controller.getCurrentItem().getVideoId();
            // startSeconds becomes the 'start' player var, while autoplay and controls come from
            // the controller's flags.
            int timeSec = controller.getCurrentItem().startSeconds;
            boolean playlist = controller.getCurrentItem().isPlaylist;

            String rawHtml;
            try {
                final AssetManager assets = this.contextRef.get().getAssets();
                // The asset is read whole into one buffer. Any failure while opening or reading it
                // prints the trace and abandons this load.
                final InputStream readMe = assets.open("yt_player.html");
                final byte[] buffer = new byte[readMe.available()];
                readMe.read(buffer);
                rawHtml = new String(buffer, "UTF-8");
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }

            String domain = AppContext.instance.settings.appNameId;


            // Exactly one of these two strings ends up non-empty. A playlist item puts its ID in
            // 'list' with listType 'list', and a single video puts it in videoId. The ID passes
            // through escapeJsString first so that it stays inside its quoted script literal.
            String listValues = "";
            String videoValue = "";
            if (playlist) {
                listValues = String.format("'listType': 'list',"+
                        "'list': '%s',", escapeJsString(videoId));
            } else {
                videoValue = String.format("videoId: '%s',", escapeJsString(videoId));
            }

            // Builds the options object for the page's player. Because this template itself goes
            // through String.format, the two "%" arguments fill "100%s" to give '100%' height and
            // width. autoplay is 1 or 0 from the controller, and controls is 0 in TV mode and 1
            // otherwise.
            String playerVars =
                    String.format(
                            Locale.ENGLISH,
                            "{" +
                                    "height: '100%s'," +
                                    "width: '100%s'," +
                                    "%s" +
                                    "playerVars: {" +
                                    "%s"+
                                    "'autoplay': %d," +
                                    "'start': %d," +
                                    "'controls': %d," +
                                    "'color': 'white'," +
                                    "'fs': 0," +
                                    "'rel': 0," +
                                    "'showinfo': 0," +
                                    "'origin': '%s',"+
                                    "'modestbranding': 1" +
                                    "}," +
                                    "events: {" +
                                    "'onReady': onPlayerReady," +
                                    "'onStateChange': onPlayerStateChange," +
                                    "'onPlaybackQualityChange': onPlayerPlaybackQualityChange," +
                                    "'onError': onPlayerError" +
                                    "}" +
                                    "}",
                            "%",
                            "%",
                            videoValue, listValues,
                            controller.isAutoPlay() ? 1 : 0,
                            timeSec,
                            controller.isTvMode() ? 0 : 1,
                            "https://"+domain+".android");

            // rawHtml is used as a format string. The asset must therefore hold one %s where the
            // options object goes, and any other percent sign in it would be read as a format
            // specifier.
            final String playPage = String.format(rawHtml, playerVars);

            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "loadPage");


            // Uses the same host as the 'origin' player var. The page is loaded as data with host
            // + "/w/" + playlistPath as its base URL.
            final String host = "https://"+domain+".android";
            // Cleared before loading so that an error from this new load can set it again through
            // onReceivedError.
            needsReload = false;
            webView.loadDataWithBaseURL(host + "/w/" + AppContext.instance.settings.playlistPath, playPage, "text/html", "UTF-8", "");

            webView.setBlockTouch(controller.isTvMode());
        } else {
            pendingLoad = true;
        }
    }

    private static String escapeJsString(String value)
    {
        if (value == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onCreateView()");

        // Keeps the root for setVisibility and the web view for everything else. All WebView
        // configuration waits until onResume.
        View view = inflater.inflate(R.layout.fragment_yt_view, container, false);
        rootView = view.findViewById(R.id.root);
        this.webView = view.findViewById(R.id.web_view);
        webView.setLongClickable(true);
        // A long press is handed to eventSink with -2L and then consumed by returning true, so the
        // WebView's own long-press handling does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                eventSink.onTextureViewTouch(-2L, null);
                return true;
            }
        });
        return view;
    }

    /**
     * Reloads the current page while a load is still in progress or after a load error. Any
     * exception thrown by reload is swallowed.
     */
    @Override
    public void refresh()
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "refreshView()");

        if (pageLoading || needsReload)
        {
            try
            {
                if (AppContext.debugEnabled) Log.e("WEBVIEWLOG", "NEED RELOAD PAGE");

                this.webView.reload();
            }
            catch (Exception ignored)
            {
            }
        }
    }

    @Override
    public void reloadPage()
    {

    }

    /**
     * Called from onReceivedError. The reload itself waits for the next refresh call.
     */
    public void markNeedsReload()
    {
        this.needsReload = true;
    }

    /**
     * Records the wanted state before the null check, so the intent holds even when there is no
     * web view. The script call is posted to the main looper because bridge callbacks such as
     * onPlayerStateChange run on a WebView background thread, and evaluateJavascript must run on
     * the UI thread.
     */
    public void pausePlayback()
    {
        lastPlayingState = PlayerState.PAUSED;

        if (webView == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                // The view may be gone by the time the posted task runs.
                if (webView == null) {
                    return;
                }
                webView.evaluateJavascript("pauseVideo();", null);
            }
        });
    }

    /**
     * Pauses only when the page last reported PLAYING. Every other reported state, including
     * PAUSED and UNSTARTED, leads to playVideo and sets lastPlayingState to PLAYING.
     */
    public void togglePlayback()
    {
        if (playerState == PlayerState.PLAYING)
        {
            pausePlayback();
            return;
        }

        lastPlayingState = PlayerState.PLAYING;

        if (webView == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                if (webView == null) {
                    return;
                }
                webView.evaluateJavascript("playVideo();", null);
            }
        });
    }

    /**
     * Hook called from onPageFinished before pageLoading is cleared; it does nothing here.
     */
    public void onPageLoaded()
    {

    }

    @Override
    public void onDestroy()
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onDestroy()");

        webView.destroy();
        super.onDestroy();
    }

    /**
     * This callback and the other empty tab, search and chat callbacks below have no effect on the
     * player.
     */
    @Override
    public void filter(CharSequence text, boolean chatTab)
    {

    }

    /**
     * Shows or hides the inflated root. Before onCreateView has run there is no root, and the call
     * is ignored.
     */
    public void setVisibility(int visibility)
    {
        if (rootView != null) {
            rootView.setVisibility(visibility);
        }
    }

    /**
     * Prefers the context given through setContext while it is still alive, and otherwise falls
     * back to the fragment's own host context.
     */
    @Override
    public Context getContext()
    {
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get();
        }
        return super.getContext();
    }

    @Override
    public void clearSearch()
    {

    }

    @Override
    public void onSearchOpened()
    {

    }

    @Override
    public void onSearchClosed()
    {

    }

    @Override
    public void onTabShown()
    {

    }

    /**
     * Besides answering, this navigates the web view back one page when it can. A true result
     * means the back press was used here.
     */
    @Override
    public boolean canGoBack()
    {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onTabHidden()
    {

    }

    /**
     * Runs after onCreateView, so the web view already exists for the one-time setup below.
     * Afterwards it replays any loadVideo that was deferred.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onResume()");

        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "init()");

        if (!webViewInitialized)
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "init - NOT initlized YET");

            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The per-view third-party cookie switch exists only from Lollipop on; on older
                // versions only the global accept flag is set.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }


            webViewInitialized = true;
            webSettings = this.webView.getSettings();
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            // Lets the page start playback from script, through playVideo or autoplay, without a
            // user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            if (AppContext.debugEnabled) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Both branches set a hardware layer, so only the mixed content mode depends on
                // the API level.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            }

            this.webView.setWebViewClient(new PlayerWebViewClient());
            chromeClient = new PlayerChromeClient();
            this.webView.setWebChromeClient(chromeClient);
            // The page calls the PlayerJsInterface methods under the name WebAppPlayerInterface.
            this.webView.addJavascriptInterface(new PlayerJsInterface(getContext()), "WebAppPlayerInterface");
        }

        // The flag is cleared first so that loadVideo can set it again if it still cannot load.
        if (pendingLoad) {
            pendingLoad = false;
            loadVideo();
        }
    }

    @Override
    public void onStart()
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onStart()");

        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onPause()");
    }

    @Override
    public void onStop()
    {
        if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onStop()");

        super.onStop();
    }

    @Override
    public void onFriendRelations(Notification notification)
    {

    }

    @Override
    public void onOnlineStateChanged(boolean newState)
    {

    }

    @Override
    public void onConnectionChanged(boolean connected, boolean restored, boolean unrecoverable)
    {

    }

    @Override
    public void onCtcpAck(Notification notification)
    {

    }

    @Override
    public void onChatNotification(Notification notification)
    {

    }

    @Override
    public void updateMessageStatus(long persistId, int newStatus, boolean notByeError)
    {

    }

    /**
     * Supplies the video poster, sends page console output to the debug log, and marks the page as
     * loading.
     */
    public class PlayerChromeClient extends WebChromeClient
    {

        public PlayerChromeClient()
        {
        }

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            // Without a context there is no poster bitmap. A decode failure falls back to the
            // default poster.
            if (contextRef != null && contextRef.get() != null) {
                Context context = contextRef.get();

                if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "getDefaultVideoPoster()");

                try {
                    return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
                } catch (Exception e) {
                    e.printStackTrace();

                    return super.getDefaultVideoPoster();
                }
            }
            return null;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            String message = consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId();

            if (AppContext.debugEnabled) android.util.Log.d("WEBVIEWLOG", message);

            // Returning true marks the console message as handled.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Every progress step sets the flag, including the final one; only onPageFinished
            // clears it.
            pageLoading = true;
        }
    }

    /**
     * Methods the player page calls from script. WebView runs them on a background thread, which
     * is why play and pause calls are posted back to the main looper. The constructor's context is
     * not used.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public class PlayerJsInterface
    {
        public PlayerJsInterface(Context context)
        {

        }

        @JavascriptInterface
        public void log(final String message) {
            if (AppContext.debugEnabled) AppLog.log("WEBVIEWLOG", "log: "+message);
        }

        @JavascriptInterface
        public void onPlayerError(int error)
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onPlayerError() - " + error);
        }

        @JavascriptInterface
        public void onPlayerPlaybackQualityChange(String quality)
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onPlayerPlaybackQualityChange() - " + quality);
        }

        @JavascriptInterface
        public void onPlayerReady()
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onPlayerReady()");

            // Reset so that togglePlayback takes its play branch when autoplay is on.
            playerState = PlayerState.UNSTARTED;

            if (controller.isAutoPlay())
            {
                togglePlayback();
            }
        }

        @JavascriptInterface
        public void onPlayerStateChange(int newState, String currentVideoId, String currentVideoTitle, int duration, int position, boolean muted, int volume, boolean lastItem)
        {
            PlayerState pausedState = PlayerState.PAUSED;
            // Time elapsed since the web view's last touch timestamp, compared against 1000 below.
            final long tsDiffFromLastTouchView = System.currentTimeMillis() - webView.getLastTouchTs();

            if (AppContext.debugEnabled) Log.d("WYTPLAYERLOG", "onPlayerStateChange: " +
                    PlayerState.fromCode(newState).name() + ", ID: "+currentVideoId + ", " +
                    position + "/" + duration + " s" + ", volume: "+volume +", muted: " + muted + " - tsDiffFromLastTouchView: "+tsDiffFromLastTouchView + " - last: " + lastItem
            );


            // For a single video, an event naming any other ID is dropped before any state is
            // stored.
            if (!controller.getCurrentItem().isPlaylist && !videoId.equalsIgnoreCase(currentVideoId)) {
                return;
            }

            // From here the reported values replace the shared snapshot that the forward and
            // backward commands read.
            playerState = PlayerState.fromCode(newState);

            PlayerFragment.this.duration = duration;
            PlayerFragment.this.position = position;
            PlayerFragment.this.volume = volume;
            PlayerFragment.this.isLastItem = lastItem;

            if (playerState.equals(PlayerState.PLAYING)) {
                lastPlayingState = PlayerState.PLAYING;
            }

            // A pause reported more than 1000 after the last touch, while the app still wants
            // PLAYING, is undone: with playerState now PAUSED, togglePlayback calls playVideo. For
            // example, a pause 300 after a touch stays paused, while one 1500 after resumes. In TV
            // mode every reported pause is undone, whatever the touch timing.
            if (tsDiffFromLastTouchView > 1000 && lastPlayingState.equals(PlayerState.PLAYING) && playerState.equals(pausedState)) {

                togglePlayback();

            } else if (playerState.equals(pausedState) && AppContext.instance.youtubePlayer.isTvMode()) {
                togglePlayback();
            }

            //  notify state change
            AppContext.instance.youtubePlayer.onStateChange(playerState, duration, position, muted, volume, lastItem);
        }

        @JavascriptInterface
        public void onPlayerTimeEvent(int timeSec)
        {
            // Passes the page's time straight to the controller, without the video ID check
            // applied to state changes.
            controller.onPlayerTimeEvent(timeSec);
        }

        @JavascriptInterface
        public void onResize()
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onResize()");
        }
    }

    /**
     * Tracks the end of a load and load errors, asks the user about certificate errors, and
     * decides link navigation.
     */
    public class PlayerWebViewClient extends WebViewClient
    {

        @Override
        @SuppressLint("AddJavascriptInterface")
        public void onPageFinished(WebView view, String url)
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onPageFinished: "+view.getTitle());
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "onPageFinished: "+url);

            onPageLoaded();

            // Cleared after the hook so that refresh stops reloading once the page has finished.
            pageLoading = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            if (AppContext.debugEnabled) Log.e("WEBVIEWLOG", "onReceivedError: "+failingUrl + " - errorCode: "+errorCode);

            // Only this error callback marks the page for reload; HTTP errors are just logged.
            markNeedsReload();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            super.onReceivedHttpError(view, request, errorResponse);
            // The catch covers a response without data, so logging cannot throw out of the
            // callback.
            try
            {
                if (AppContext.debugEnabled) Log.e("WEBVIEWLOG", "onReceivedHttpError: "+errorResponse.getData().toString());

            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {

            try {
                if (AppContext.debugEnabled) Log.e("WEBVIEWLOG", "onReceivedSslError: "+error.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //  let the user decide whether to continue
            final Context context = contextRef.get();
            // The load waits on the user's answer: OK calls proceed and Cancel calls cancel. The
            // message names the primary error, and any other code keeps the generic text.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String message = "Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "Certificate is untrusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Certificate ID is mismatched.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "Certificate is not yet valid.";
                    break;
            }

            message += " Do you want to continue anyway?";
            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handler.proceed();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "shouldOverrideUrlLoading: "+url);

            // A true result tells the WebView not to load the URL itself. Since
            // isUrlLoadingAllowed always returns true, navigations started by the page are not
            // followed in this web view.
            final boolean result = isUrlLoadingAllowed();
            if (AppContext.debugEnabled) Log.d("WEBVIEWLOG", "shouldOverrideUrlLoading: "+result+" - "+url);

            return result;
        }

    }

    /**
     * Always returns true, and shouldOverrideUrlLoading returns its result directly.
     */
    public boolean isUrlLoadingAllowed() {

        return true;
    }
}
