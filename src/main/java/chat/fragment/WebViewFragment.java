/*
 * Hosts an embedded browser panel. On resume it configures the web view once, setting cookies,
 * zoom, JavaScript, storage and a phone-style user agent, and loads the start URL. Every later
 * navigation passes through a host whitelist, which keeps the page in place, opens an internal
 * activity, or asks before handing the URL to another app. When the shared flag is set, the web
 * view is detached on pause and parked on AppContext, and the next resume re-attaches it, so the
 * page survives across fragment instances. Downloads wait for a storage permission before the
 * system download manager queues them, and file inputs launch a chooser whose result returns
 * through onActivityResult.
 */
package chat.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.ui.listeners.BaseActivity;
import app.chat.AppContext;
import app.chat.AppSettings;
import app.media.AppLog;
import app.media.FileUtils;
import app.media.Notification;
import androidx.fragment.app.Fragment;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyWebViewActivity;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.my.util.AppWebView;
import tv.ip.my.util.CustomImageButton;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;

/**
 * Serves as list-tab, page-reload and playback callback target for its host activity; onAttach
 * registers it in those roles, and the empty overrides below leave those events unhandled here.
 */
public class WebViewFragment extends Fragment implements AppWebView.AppWebViewListener,
        MyMainActivity.ListTabCallback, app.ui.listeners.PlaybackCallbacks {

    /**
     * When shared, onResume may replace this with the cached instance, so every later use of
     * webView refers to whichever view is currently attached to this layout.
     */
    public AppWebView webView;
    public ChromeClient chromeClient;
    /**
     * Start page read from the arguments or the saved state; the home button reloads it, and
     * clearHistoryIfMainUrl wipes back history whenever it is reached again.
     */
    public String mainUrl = "";
    /**
     * Last URL passed to loadPage or allowed to load in place by shouldOverrideUrlLoading; it is
     * saved under "url", so a recreated fragment starts there instead of at the first start page.
     */
    public String currentUrl = "";
    /**
     * When true, the web view outlives this fragment through AppContext.instance.cachedWebView,
     * handed over in onPause and taken back in onResume.
     */
    public boolean shared = false;
    /**
     * Shows the navigation app bar and keeps pull-to-refresh disabled, even when enableRefresh is
     * called.
     */
    public boolean toolbar = false;
    /**
     * Set in onCreate; until then isWhitelistedHost rejects every URL while the whitelist feature
     * is on.
     */
    public boolean created = false;
    /**
     * Guards initWebView so configuration and the first load run only once per fragment instance;
     * nothing here sets it back to false.
     */
    public boolean initialized = false;
    /**
     * Download URL held while the storage permission is being asked; it and the disposition below
     * are cleared once the permission outcome arrives.
     */
    public String pendingDownloadUrl = null;
    public String pendingContentDisposition = null;
    /**
     * Mobile user agent built in initWebView; shouldOverrideUrlLoading switches back to it when a
     * non-desktop URL follows a desktop one.
     */
    public String defaultUserAgent = "";
    public WebSettings webSettings;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeContainer;
    public View reloadView;
    public Button reloadButton;
    public ViewGroup webViewParent;
    public ViewGroup progressRoot;
    public ProgressBar progressIcon;
    /**
     * Host patterns from a string-array resource. An entry starting with * matches any host ending
     * in the rest, so *.example.org accepts media.example.org but not example.org itself.
     */
    public Set<String> hostWhitelist;
    /**
     * Weak link to the host context, replaced in onAttach; most callbacks check it first and
     * quietly do nothing once it has been cleared.
     */
    public WeakReference<Context> contextRef;

    /**
     * Fullscreen video view that onShowCustomView adds to the window's decor view; non-null means
     * a video is currently fullscreen.
     */
    public View customView;
    /**
     * Orientation request saved before a fullscreen video forces landscape, and restored when the
     * video is hidden.
     */
    public int fullscreenOrientation;
    /**
     * Orientation request recorded in onResume before switching to user rotation, and put back in
     * onPause.
     */
    public int originalOrientation;

    public AppBarLayout appBar;
    public CustomImageButton homeButton;
    public CustomImageButton backButton;
    public CustomImageButton forwardButton;
    public CustomImageButton reloadNavButton;

    // for file upload
    public ValueCallback<Uri[]> fileCallback;
    /**
     * file: URI of the camera output file; onActivityResult returns it when the chooser result
     * carries no data, which is how a camera capture comes back.
     */
    public String photoPath;

    /**
     * Receives the storage permission outcome for the download held in the pending fields.
     */
    public PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Does nothing unless both pending values are set and the context is still alive; in
            // that case the pending values stay set until a later outcome clears them.
            if (pendingDownloadUrl != null && pendingContentDisposition != null && contextRef != null && contextRef.get() != null) {
                final Context context = contextRef.get();
                final Uri source = Uri.parse(pendingDownloadUrl);

                // Default name is the URL's last path segment, so .../files/report.pdf gives
                // report.pdf; a URL without a path gives null.
                String fileName = source.getLastPathSegment();
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "downloadFile: filename(1): " + fileName);
                }
                try {
                    Log.d("WEBVIEWLOG", "downloadFile: contentDisposition: " + pendingContentDisposition);
                    // Takes the text after the first filename= marker and strips the quotes, so
                    // attachment; filename="a b.pdf" gives a b.pdf. Without a marker the path
                    // segment name stays.
                    String[] parts = pendingContentDisposition.split("filename=");
                    if (parts.length > 1) {
                        fileName = parts[1].replace("filename=", "").replace("\"", "").trim();
                    }
                    if (AppContext.debugEnabled) {
                        Log.d("WEBVIEWLOG", "downloadFile: filename(2): " + fileName);
                    }
                } catch (Exception e) {
                    if (AppContext.debugEnabled) {
                        Log.e("WEBVIEWLOG", "downloadFile", e);
                    }
                }
                // The request saves into the public Downloads folder under the chosen name, lets
                // the media scanner index the file, and keeps its notification visible after
                // completion.
                DownloadManager.Request downloadRequest = new DownloadManager.Request(source);

                downloadRequest.allowScanningByMediaScanner();
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                downloadManager.enqueue(downloadRequest);
                // Confirms with a long toast made of the localized downloading text and the file
                // name.
                Toast.makeText(context, context.getString(tv.ip.school.box.R.string.downloading_file).concat(" ").concat(fileName), Toast.LENGTH_LONG).show();
                // Clearing the held values means a later permission grant, for example from
                // another request using this listener, cannot queue the same file again.
                pendingDownloadUrl = null;
                pendingContentDisposition = null;
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            // A denial drops the held download entirely; the user must start it again from the
            // page.
            pendingDownloadUrl = null;
            pendingContentDisposition = null;
        }
    };

    /**
     * Hides the status and navigation bars in sticky immersive mode for fullscreen video; skipped
     * when the activity is gone or finishing.
     */
    public void enterFullscreen() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity()
                    .getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
    }

    /**
     * Undoes enterFullscreen by returning the system bars to visible, under the same activity
     * check.
     */
    public void exitFullscreen() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity()
                    .getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Runs the permission helper with localized denied, confirm, close and settings texts, and
     * with a button that leads to app settings. The listener receives the outcome. Without a live
     * context nothing is asked and the listener is never called, so the pending download fields
     * stay as they were.
     */
    public void requestStoragePermission(PermissionListener listener, String... permissions) {
        if (contextRef != null && contextRef.get() != null) {
            final Context context = contextRef.get();
            new Permission(context)
                    .setPermissionListener(listener)
                    .setPermissions(permissions)
                    .setGotoSettingButton(true)
                    .setDeniedMessage(context.getResources().getString(tv.ip.school.box.R.string.permission_denied))
                    .setRationaleConfirmText(context.getResources().getString(tv.ip.school.box.R.string.permission_confirm_button_text))
                    .setDeniedCloseButtonText(context.getResources().getString(tv.ip.school.box.R.string.permission_close_button_text))
                    .setSettingMsgButton(context.getResources().getString(tv.ip.school.box.R.string.permission_setting_button_text))
                    .setActivityClass(PermissionActivity.class).check();
        }
    }

    /**
     * Empty constructor so the framework can recreate the fragment; newInstance supplies the
     * arguments.
     */
    public WebViewFragment() {
    }

    /**
     * Packs the start URL and the shared and toolbar flags into the argument bundle that onCreate
     * reads back.
     */
    public static WebViewFragment newInstance(String url, boolean shared, boolean toolbar) {
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "createInstance: url: " + url);
        }
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("shared", shared);
        args.putBoolean("toolbar", toolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onCreate");
        }
        // Saved state takes priority over the arguments only when it holds a url key.
        // onSaveInstanceState removes that key when no page URL is known yet, and the original
        // arguments are then used again.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mainUrl = savedInstanceState.getString("url", "");
            shared = savedInstanceState.getBoolean("shared", false);
            toolbar = savedInstanceState.getBoolean("toolbar", false);
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onCreate - savedInstanceState: mainUrl: " + mainUrl);
            }
        } else if (getArguments() != null) {
            mainUrl = getArguments().getString("url", "");
            shared = getArguments().getBoolean("shared", false);
            toolbar = getArguments().getBoolean("toolbar", false);
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onCreate - getArguments: mainUrl: " + mainUrl);
            }
        }
        created = true;
        // Rebuilt on each onCreate from the resource array; duplicates collapse in the set.
        hostWhitelist = new HashSet<>(Arrays.asList(getResources().getStringArray(tv.ip.school.box.R.array.webview_whitelist_hosts)));

        int port = AppSettings.defaultPort;
        "iptvSchoolBox".concat("Interface");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onCreateView()");
        }

        // All child views are looked up before any listener is attached; a missing id leaves a
        // null field, and the setters below then throw.
        View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_web_view, container, false);
        webViewParent = view.findViewById(tv.ip.school.box.R.id.webview_parent);
        progressRoot = view.findViewById(tv.ip.school.box.R.id.progress_root);
        progressIcon = view.findViewById(tv.ip.school.box.R.id.progress_icon);
        webView = view.findViewById(tv.ip.school.box.R.id.web_view);

        swipeContainer = view.findViewById(tv.ip.school.box.R.id.swipeContainer);
        reloadView = view.findViewById(tv.ip.school.box.R.id.reload_view);
        reloadButton = view.findViewById(tv.ip.school.box.R.id.reload_btn);
        appBar = view.findViewById(tv.ip.school.box.R.id.app_bar);
        backButton = view.findViewById(tv.ip.school.box.R.id.btn_nav_back);
        forwardButton = view.findViewById(tv.ip.school.box.R.id.btn_nav_fwd);
        homeButton = view.findViewById(tv.ip.school.box.R.id.btn_nav_home);
        reloadNavButton = view.findViewById(tv.ip.school.box.R.id.btn_nav_reload);

        // Pull-to-refresh reloads the current page, hides the error overlay and stops the spinner
        // at once, without waiting for the load; the progress bar reports the load instead.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "swipeContainer -> onRefresh");
                }
                webView.reload();
                reloadView.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
            }
        });

        reloadView.setVisibility(View.GONE);
        // The error overlay's button reloads the failed page and hides the overlay; any exception
        // is swallowed so a tap never crashes the screen.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    webView.reload();
                    reloadView.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        });

        // The toolbar reload button behaves exactly like the overlay's reload button.
        reloadNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    webView.reload();
                    reloadView.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        });

        // Back steps through web history, or shows a short toast when none is left; failures are
        // swallowed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        if (contextRef != null && contextRef.get() != null) {
                            Toast.makeText(contextRef.get(), "can't Go Back", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });

        // Forward mirrors back: it steps forward when possible, otherwise it shows a toast.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    } else {
                        if (contextRef != null && contextRef.get() != null) {
                            Toast.makeText(contextRef.get(), "can't Go Forward", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception ignored) {
                }
            }
        });

        // Home goes through loadPage, so it also clears the error flag, records mainUrl as current
        // and hides the overlay.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    loadPage(mainUrl);
                } catch (Exception ignored) {
                }
            }
        });

        // The navigation bar appears only in toolbar mode; otherwise the page fills the layout.
        if (toolbar) {
            appBar.setVisibility(View.VISIBLE);
        } else {
            appBar.setVisibility(View.GONE);
        }

        // Downloads from whitelisted hosts, or from any host when the whitelist is off, are held
        // and wait for storage permission. Other downloads go to the open-outside dialog along
        // with the server's MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "onDownloadStart: " + mimeType + ", " + contentDisposition + ", " + userAgent + ", " + url);
                }

                if (isWhitelistedHost(url)) {
                    pendingDownloadUrl = url;
                    pendingContentDisposition = contentDisposition;

                    requestStoragePermission(permissionListener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    openInExternalApp(url, mimeType);
                }
            }
        });

        // Adds a thin horizontal progress bar, 2 dp tall (6 px at density 3.0), at the top of the
        // progress root. It is created only when onAttach has already set contextRef, as happens
        // in the usual lifecycle order.
        if (contextRef != null && contextRef.get() != null) {
            final Context context = contextRef.get();
            final float densuty = context.getResources().getDisplayMetrics().density;

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (2.0f * densuty)));
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(ResourcesCompat.getDrawable(context.getResources(),
                    tv.ip.school.box.R.drawable.progress_bar_webview, context.getTheme()));
            progressBar.setY(0.0f);
            progressRoot.addView(progressBar);
        }

        return view;
    }

    /**
     * Replaces any earlier weak link with the new context. It then tries to register this fragment
     * with the host: as its extra list when the host is MyMainActivity, and as its web fragment
     * and page reload listener when it is BaseActivity. A host of either type failing the cast
     * only prints the exception.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onAttach()");
        }
        if (contextRef != null && contextRef.get() != null) {
            contextRef.clear();
        }
        contextRef = null;
        contextRef = new WeakReference<>(context);
        try {
            ((MyMainActivity) context).extraList = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        try {
            ((BaseActivity) context).webFragment = this;
            ((BaseActivity) context).pageReloadListener = this;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the web view as failed, so that refresh and a shared resume know to reload, and shows
     * the reload overlay instead of the spinner icon.
     */
    public void showPageError() {
        webView.setPageError(true);
        reloadView.setVisibility(View.VISIBLE);
        progressIcon.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onDetach()");
        }
    }

    @Override
    public void clearSearch() {

    }

    /**
     * Configures whichever web view is current, once per fragment instance. A cached shared view
     * adopted later in the same instance is not configured again. checkPageError true means a
     * fresh load of mainUrl; false means an already-loaded cached view whose state is continued.
     */
    public final void initWebView(boolean checkPageError) {
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "init()");
        }
        if (initialized) {
            return;
        }
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "init - NOT initlized YET");
        }
        // Accepts cookies, including third-party ones for this view from API 21, so sign-in flows
        // spanning several hosts keep their sessions.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        initialized = true;
        // Zoom works by pinch gestures without the on-screen zoom buttons, and the page gets a
        // wide viewport.
        webSettings = webView.getSettings();

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);

        // JavaScript, file access, DOM storage and database storage are all enabled for the pages
        // this view loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setInitialScale(1);
        // Registers this fragment as the AppWebView listener, which reaches the refresh and touch
        // callbacks below.
        webView.setListener(this);

        String androidOSVersion = Build.VERSION.RELEASE;

        String model = Build.MODEL;

        String id = Build.ID;
        // Builds a phone browser user agent by filling the three placeholders with the device's
        // release, model and build id. defaultUserAgent then reads the value back from the
        // settings, so later comparisons match what the web view reports.
        String newUserAgent = "Mozilla/5.0 (Linux; Android {{VERSION.RELEASE}}; {{MODEL}} Build/{{ID}}) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
        newUserAgent = newUserAgent.replace("{{VERSION.RELEASE}}", androidOSVersion);
        newUserAgent = newUserAgent.replace("{{MODEL}}", model);
        newUserAgent = newUserAgent.replace("{{ID}}", id);
        webSettings.setUserAgentString(newUserAgent);
        defaultUserAgent = webSettings.getUserAgentString();
        AppLog.log("WEBVIEWLOG", "NEW UA: " + defaultUserAgent);

        // Media may start without a tap. From API 21, mixed http content on https pages is allowed
        // in compatibility mode. Hardware layering is set on both branches.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.setWebViewClient(new PageClient());

        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);

        // With checkPageError the start page is always loaded fresh. Otherwise a failed cached
        // page is reloaded, and a load still running shows its bar and icon at the stored
        // progress, so 40 shows a 40 percent bar.
        if (checkPageError) {
            loadPage(mainUrl);
        } else {
            if (webView.pageError) {
                webView.reload();
            } else {
                if (webView.loading && webView.getLoadProgress() < 100) {
                    progressBar.setProgress(webView.getLoadProgress());
                    progressBar.setVisibility(View.VISIBLE);
                    progressIcon.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Every URL passes when the whitelist feature is off. Otherwise the host must equal an entry
     * ignoring case, or end with a starred entry with its stars removed; that suffix check is
     * case-sensitive. No host, a parse exception, or a call before onCreate gives false.
     */
    public boolean isWhitelistedHost(final String url) {
        if (!AppContext.instance.isWhitelistEnabled()) {
            return true;
        }
        if (created) {
            try {
                String host = Uri.parse(url).getHost();
                for (String helper : hostWhitelist) {
                    if (host != null && (host.equalsIgnoreCase(helper) || (helper.startsWith("*") && host.endsWith(helper.replace("*", ""))))) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    // Posts a synthetic touch down/up pair far outside the visible area to the web view
    @Override
    public void dispatchOffScreenTouchEvent() {
        // Posted to the main looper, so the events are dispatched on the UI thread whichever
        // thread calls this. The down event sits at x -100000 and the up event at y -100000, both
        // with down time 0 and event time 1.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppContext.debugEnabled) {
                        Log.d("WEBVIEWLOG", "dispatchOffScreenTouchEvent()");
                    }
                    MotionEvent touchDownEvent = MotionEvent.obtain(
                            0,
                            1,
                            MotionEvent.ACTION_DOWN,
                            -100000,
                            0,
                            0);

                    MotionEvent touchUpEvent = MotionEvent.obtain(
                            0,
                            1,
                            MotionEvent.ACTION_UP,
                            0,
                            -100000,
                            0);

                    webView.dispatchTouchEvent(touchDownEvent);
                    webView.dispatchTouchEvent(touchUpEvent);
                    // Both events are recycled after dispatch, returning them to the MotionEvent
                    // pool.
                    touchUpEvent.recycle();
                    touchDownEvent.recycle();
                } catch (Exception e) {
                    AppLog.logError("WEBVIEWLOG", "dispatchOffScreenTouchEvent()", e);
                }
            }
        });
    }

    @Override
    public void onSearchOpened() {

    }

    /**
     * Despite the query name, this actually navigates back when history exists and returns true;
     * false tells the caller the back press was not consumed.
     */
    @Override
    public boolean canGoBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the error flag, records the URL as current so it is saved, disables the web view's
     * parent view, and hides the reload overlay before the load starts.
     */
    public void loadPage(String url) {
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "loadPage - url: " + url);
        }
        webView.setPageError(false);
        currentUrl = url;
        webView.loadUrl(url);
        webViewParent.setEnabled(false);
        reloadView.setVisibility(View.GONE);
    }

    public void clearHistoryIfMainUrl(String url) {
        try {
            if (url.replaceAll("http[s]?://", "").equalsIgnoreCase(mainUrl.replaceAll("http[s]?://", ""))) {
                webView.clearHistory();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTabShown() {
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public void onFriendRelations(Notification SocketAnswer) {
    }

    /**
     * A shared web view is taken out of this layout before the superclass call and parked on
     * AppContext, ready for the next shared resume to adopt. The orientation request recorded in
     * onResume is then restored.
     */
    @Override
    public void onPause() {
        if (shared) {
            webViewParent.removeView(webView);
            AppContext.instance.cachedWebView = webView;
        }
        super.onPause();
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onPause()");
        }

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                getActivity().setRequestedOrientation(originalOrientation);
            } catch (Exception ignored){
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean connected, boolean authorized, boolean isstart) {
    }

    @Override
    public void onCtcpAck(Notification SocketAnswer) {

    }

    @Override
    public void onOnlineStateChanged(boolean state) {
    }

    @Override
    public void onChatNotification(Notification SocketAnswer) {

    }

    @Override
    public void reloadPage() {
        // External reload requests share refresh's rule.
        refresh();
    }

    @Override
    public void refresh() {
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "refreshView()");
        }
        // Reloads only when a load is still running or the last one failed; a page that finished
        // normally is left untouched.
        if (webView.loading || webView.pageError) {
            try {
                if (AppContext.debugEnabled) {
                    Log.e("WEBVIEWLOG", "NEED RELOAD PAGE");
                }
                webView.reload();
                reloadView.setVisibility(View.GONE);
            } catch (Exception e) {
                AppLog.logError("WEBVIEWLOG", "refreshView - reload", e);
            }
        }
    }

    @Override
    public void onSearchClosed() {
    }

    @Override
    public void updateMessageStatus(long messageId, int status, boolean online) {

    }

    /**
     * Chooses which web view to use before configuring it. If shared with a cache, it adopts the
     * cached view without reloading; if adding it throws, for example because it still has a
     * parent, this layout's own view is loaded instead. If shared without a cache, this layout's
     * view is loaded and becomes the cache. After the first resume, initWebView returns early, so
     * later resumes keep the page.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onResume()");
        }
        if (getActivity() != null && AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onResume()" + getActivity().getClass().getCanonicalName());
        }
        if (shared) {
            if (AppContext.instance.cachedWebView != null) {
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "onResume - webView from controller");
                }
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "onResume - webView isAttachedToWindow: " + AppContext.instance.cachedWebView.isAttachedToWindow());
                }
                try {
                    webViewParent.addView(AppContext.instance.cachedWebView);
                    webView = AppContext.instance.cachedWebView;
                    initWebView(false);
                } catch (Exception e) {
                    if (AppContext.debugEnabled) {
                        Log.e("WEBVIEWLOG", "onResume()", e);
                    }
                    initWebView(true);
                }
            } else {
                initWebView(true);
                AppContext.instance.cachedWebView = webView;
            }
        } else {
            initWebView(true);
        }

        // Records the activity's current orientation request, then lets the user's rotation
        // preference apply while the page is visible; onPause puts the request back.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                originalOrientation = getActivity().getRequestedOrientation();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception ignored) {
            }
        }

        // Syncs the toolbar arrows with the adopted or freshly loaded view's history.
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
    }

    /**
     * Writes the URL and flags only once a page URL is known; otherwise it removes url, so
     * onCreate falls back to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (AppContext.debugEnabled) {
            Log.d("WEBVIEWLOG", "onSaveInstanceState()");
        }
        if (currentUrl != null && !currentUrl.isEmpty()) {
            outState.putString("url", currentUrl);
            outState.putBoolean("shared", shared);
            outState.putBoolean("toolbar", toolbar);
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onSaveInstanceState saved: url" + currentUrl);
            }
        } else {
            outState.remove("url");
        }
    }

    @Override
    public void disableRefresh() {
        AppLog.log("WEBVIEWLOG", "disableRefresh");
        // Called through the web view listener; turns off pull-to-refresh, for example while the
        // page itself is scrolling.
        swipeContainer.setEnabled(false);
    }

    @Override
    public void enableRefresh() {
        AppLog.log("WEBVIEWLOG", "enableRefresh");
        // Re-enabling never takes effect in toolbar mode, which keeps pull-to-refresh off the
        // whole time.
        if (toolbar) {
            AppLog.log("WEBVIEWLOG", "disableRefresh");
            swipeContainer.setEnabled(false);
        } else {
            swipeContainer.setEnabled(true);
        }
    }

    @Override
    public void filter(CharSequence text, boolean changed) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.log("WEBVIEWLOG", "onConfigurationChanged: " + newConfig.orientation);
        // In landscape the app bar collapses, and the web view is flagged as landscape with nested
        // scrolling off; portrait restores nested scrolling and clears the flag.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            appBar.setExpanded(false);
            webView.landscape = true;
            webView.setNestedScrollingEnabled(false);
        } else {
            webView.landscape = false;
            webView.setNestedScrollingEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Uri[] results = null;

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 555) {
                        if (fileCallback == null)
                            return;
                        // A result with no data string is taken as a camera capture, because the
                        // camera writes to the file passed as EXTRA_OUTPUT; photoPath then
                        // supplies its file: URI.
                        if (data == null || data.getDataString() == null) {
                            // If there is not data, then we may have taken a photo
                            if (photoPath != null) {
                                results = new Uri[]{Uri.parse(photoPath)};
                            }
                        } else {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                }

                fileCallback.onReceiveValue(results);
                fileCallback = null;
            } else {
                if (requestCode == 555) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Web view client for page lifecycle, error handling and the navigation decisions that enforce
     * the host whitelist.
     */
    public class PageClient extends WebViewClient {
        @SuppressLint("AddJavascriptInterface")
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onPageFinished: " + view.getTitle());
            }
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onPageFinished: " + url);
            }
            // Hides the progress bar and icon, clears history when the start page is reached,
            // marks loading finished, and refreshes the arrow buttons.
            progressBar.setVisibility(View.GONE);
            progressIcon.setVisibility(View.GONE);

            clearHistoryIfMainUrl(url);

            webView.setLoading(false);

            backButton.setEnabled(webView.canGoBack());
            forwardButton.setEnabled(webView.canGoForward());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onPageStarted: " + url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (AppContext.debugEnabled) {
                Log.e("WEBVIEWLOG", "onReceivedError: " + failingUrl + " - errorCode: " + errorCode);
            }
            // Shows the reload overlay and marks the page as failed, so refresh and a cached
            // resume reload it later.
            showPageError();
        }


        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses are only logged in debug mode; the page stays shown without the
            // error overlay.
            try {
                if (AppContext.debugEnabled) {
                    Log.e("WEBVIEWLOG", "onReceivedHttpError: " + errorResponse.getData().toString());
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Asks the user: the load stays paused until OK proceeds or Cancel cancels it. Without
            // a live context nothing is shown.
            if (contextRef != null && contextRef.get() != null) {
                final Context context = contextRef.get();
                try {
                    if (AppContext.debugEnabled) {
                        Log.e("WEBVIEWLOG", "onReceivedSslError: " + error.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (context == null) {
                    return;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Picks a message for the primary error, keeping the generic text for other codes;
                // for example, an expired certificate reads "Certificate has expired. Do you want
                // to continue anyway?".
                String message = "Certificate error.";
                try {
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

                } catch (Exception ignored) {
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            handler.proceed();
                        } catch (Exception ignored) {
                        }
                    }
                };
                builder.setPositiveButton("OK", positiveListener);
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            handler.cancel();
                        } catch (Exception ignored) {
                        }
                    }
                };
                builder.setNegativeButton("Cancel", negativeListener);
                try {
                    builder.create().show();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "shouldOverrideUrlLoading: " + url);
            }
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", url);
            }
            boolean override = true;
            if (contextRef != null && contextRef.get() != null) {
                final Context context = contextRef.get();

                // Starting a new navigation clears any earlier error flag.
                webView.setPageError(false);
                // Parses intent URLs, removes the explicit component and selector, and adds the
                // browsable category, so only activities that accept browser links can resolve. A
                // match is started. Otherwise browser_fallback_url loads here if whitelisted, is
                // offered to outside apps if not, or is just logged when absent.
                if (url.startsWith("intent://")) {
                    Intent intent = null;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.stopLoading();

                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                try {
                                    context.startActivity(intent);
                                } catch (Exception ignored) {
                                }
                            } else {
                                // Is the fallback URL whitelisted?
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl == null) {
                                    AppLog.log("WEBVIEWLOG", "No fallback url for intent://");
                                } else if (!isWhitelistedHost(fallbackUrl)) {
                                    openInExternalApp(fallbackUrl, null);
                                } else {
                                    webView.loadUrl(fallbackUrl);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        AppLog.logError("WEBVIEWLOG", "Can't resolve intent://", e);
                    }
                } else {
                    // Hosts outside the whitelist are never loaded here; the user is asked whether
                    // to open them elsewhere.
                    if (!isWhitelistedHost(url)) {
                        if (AppContext.debugEnabled) {
                            Log.e("WEBVIEWLOG", "onMyshouldOverrideUrlLoading: NOT canOpen: " + url);
                        }
                        openInExternalApp(url, null);
                    } else {
                        boolean needChangeUrl = false;
                        // check if need fix google domain's login
                        if (AppContext.debugEnabled) {
                            Log.d("WEBVIEWLOG", "needChangeUrl: " + url);
                        }
                        String host = Uri.parse(url).getHost();
                        if (host != null && host.equalsIgnoreCase("accounts.google.com")
                                && url.contains("https://classroom.google.com")) {

                            String email = AppContext.instance.settings.session.userEmail;
                            if (email != null && !email.isEmpty()) {
                                if (!url.contains("&Email=" + email)) {
                                    if (AppContext.debugEnabled) {
                                        Log.e("WEBVIEWLOG", "needChangeUrl URL CHANGED");
                                    }
                                    loadPage(url + "&Email=" + email);
                                    needChangeUrl = true;
                                }
                            }
                        }
                        if (!needChangeUrl) {
                            // Internal URLs open in their own MyWebViewActivity with chat and
                            // invite off and the webview-if-whitelisted flag on, instead of
                            // replacing this page.
                            if (AppWebView.isInternalUrl(url)) {
                                Intent intent = new Intent(context, MyWebViewActivity.class);
                                intent.putExtra("HREF", url);
                                intent.putExtra("ENABLE_CHAT", false);  //enableChat
                                intent.putExtra("ENABLE_INVITE", false); //enableInvite
                                intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);

                                try {
                                    context.startActivity(intent);
                                } catch (Exception ignored) {
                                }
                            } else if (AppWebView.isDesktopUrl(url)) {
                                // Desktop URLs need the desktop agent. If it is not set yet, it is
                                // set and the URL is loaded by hand so the request carries it; if
                                // it is already set, the web view continues normally. Other URLs
                                // do the same with defaultUserAgent, and each agent stays until a
                                // URL of the other kind appears.
                                if (!"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36".equalsIgnoreCase(webSettings.getUserAgentString())) {
                                    webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Safari/537.36");
                                    webView.loadUrl(url);
                                } else {
                                    override = false;
                                }
                            } else {
                                if (!defaultUserAgent.equalsIgnoreCase(webSettings.getUserAgentString())) {
                                    webSettings.setUserAgentString(defaultUserAgent);
                                    webView.loadUrl(url);
                                } else {
                                    override = false;
                                }
                            }
                        }

                    }
                }
            }
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "shouldOverrideUrlLoading: " + override + " - " + url);
            }
            // Only pages loading in place become current, and the app bar animates back into view
            // for them.
            if (!override) {
                currentUrl = url;
                appBar.setExpanded(true, true);
            }
            return override;
        }
    }

    /**
     * Chrome client handling load progress, console logging, fullscreen video and file chooser
     * requests.
     */
    public class ChromeClient extends WebChromeClient {
        /**
         * Callback from the web view for the fullscreen video in progress, answered and dropped in
         * onHideCustomView.
         */
        public WebChromeClient.CustomViewCallback customViewCallback;

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Uses the launcher foreground image as the placeholder for videos without a poster.
            // It falls back to the platform default if decoding throws, and to null without a
            // context.
            if (contextRef != null && contextRef.get() != null) {
                final Context context = contextRef.get();
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "getDefaultVideoPoster()");
                }
                try {
                    Bitmap bg = BitmapFactory.decodeResource(context.getResources(), tv.ip.school.box.R.mipmap.ic_launcher_foreground);
                    return bg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.getDefaultVideoPoster();
            }
            return null;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console output is logged with its source line in debug mode only, and it is always
            // reported as handled by returning true.
            String msg = consoleMessage.message() + " -- From line " +
                    consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", msg);
            }
            return true;
        }

        @Override
        public void onHideCustomView() {
            // Removes the video view from the decor, tells the web view it is hidden, and exits
            // immersive mode. Orientation is restored only when useJavaAudio is off, matching
            // onShowCustomView, which forces landscape only in that case.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "onHideCustomView()- orientation: " + fullscreenOrientation);
                }
                ((ViewGroup) getActivity().getWindow().getDecorView()).removeView(customView);
                customView = null;
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;

                if (AppContext.instance.settings.useJavaAudio) {
                    exitFullscreen();
                } else {
                    exitFullscreen();
                    getActivity().setRequestedOrientation(fullscreenOrientation);
                }
            }
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Mirrors the load into the bar and into the web view's own progress and loading
            // state, which initWebView reads when a cached view is adopted. For example, 35 shows
            // the bar and icon at 35, while 100 hides both and marks loading finished.
            if (progress < 100) {
                if (progressBar.getVisibility() == ProgressBar.GONE)
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                if (progressIcon.getVisibility() == ProgressBar.GONE)
                    progressIcon.setVisibility(ProgressBar.VISIBLE);
            }
            if (AppContext.debugEnabled) {
                Log.d("WEBVIEWLOG", "onProgressChanged: progress: " + progress + " - " + view.getTitle());
            }
            webView.setLoadProgress(progress);
            progressBar.setProgress(progress);
            webView.setLoading(true);
            if (progress == 100) {
                progressBar.setVisibility(ProgressBar.GONE);
                progressIcon.setVisibility(ProgressBar.GONE);
                webView.setLoading(false);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while a video is already fullscreen closes the current one instead
            // of opening another. Otherwise the video covers the whole decor view in immersive
            // mode, and unless useJavaAudio is set, the current orientation request is saved and
            // sensor landscape is forced.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (customView != null) {
                    onHideCustomView();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                ((ViewGroup) getActivity().getWindow().getDecorView()).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (AppContext.debugEnabled) {
                    Log.d("WEBVIEWLOG", "onShowCustomView()- orientation: " + fullscreenOrientation);
                }
                if (AppContext.instance.settings.useJavaAudio) {
                    enterFullscreen();
                } else {
                    enterFullscreen();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        fullscreenOrientation = getActivity().getRequestedOrientation();
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            }
        }



        //For Android >= 5.0

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returns true to take over the request, after which onActivityResult answers the
            // callback; without a live activity it returns false and leaves the request alone.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Double check that we don't have any existing callbacks
                if (fileCallback != null) {
                    // Answering the old callback with null tells that earlier file input nothing
                    // was picked, so it does not stay waiting.
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;

                // The camera option is offered only when some app handles image capture and a
                // temporary output file can be created.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile(WebViewFragment.this);
                        takePictureIntent.putExtra("PhotoPath", photoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        if (AppContext.debugEnabled) {
                            Log.e("WEBVIEWLOG", "Image file creation failed", ex);
                        }
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The file: prefix gives onActivityResult a file URI through Uri.parse,
                        // while the camera app receives a content URI from the FileProvider
                        // authority along with read access.
                        photoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                getContext(),
                                "tv.ip.school.box.fileprovider",
                                photoFile));
                        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        takePictureIntent = null;
                    }
                }

                // The chooser lists any openable file of any type, with the camera capture added
                // as an extra entry when available; the result returns under request code 555.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select file");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, 555, null);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Creates an empty .jpg in the app cache directory. Its name is img_, then the local time as
     * yyyyMMdd_HHmmss, then an underscore and a random suffix from createTempFile. It returns null
     * without a live context, and the chooser then leaves out the camera option.
     */
    public static File createImageFile(WebViewFragment fragment) throws IOException {
        if (fragment.contextRef != null && fragment.contextRef.get() != null) {
            final Context context = fragment.contextRef.get();
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "img_" + timeStamp + "_";
            File storageDir = new File(FileUtils.getCacheDirPath(context));
            File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            return imageFile;
        } else {
            return null;
        }
    }

    public final void openInExternalApp(final String url, final String mimeType) {
        // Asks before leaving the app with a dialog naming the app and the URL. The weak context
        // is checked again at click time, so nothing opens if the host has gone away in the
        // meantime.
        if (contextRef != null && contextRef.get() != null) {
            final Context context = contextRef.get();

            if (context == null) {
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(tv.ip.school.box.R.string.open_page_outside_appname, getString(tv.ip.school.box.R.string.app_name)));
            builder.setMessage(context.getString(tv.ip.school.box.R.string.open_page_outside_appname_message, getString(tv.ip.school.box.R.string.app_name), url));
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (contextRef != null && contextRef.get() != null) {
                        Context context = contextRef.get();

                        // Yes sends a view intent, typed with the MIME type when one is given,
                        // through a system chooser as a new task, since the context may not be an
                        // activity; failures to start are swallowed.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (mimeType != null && !mimeType.isEmpty()) {
                            intent.setDataAndType(Uri.parse(url), mimeType);
                        } else {
                            intent.setData(Uri.parse(url));
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(
                                    Intent.createChooser(intent, context.getString(tv.ip.school.box.R.string.open_with_))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        } catch (Exception ignored) {
                        }
                    }
                }
            };
            builder.setPositiveButton(builder.getContext().getText(tv.ip.school.box.R.string.yes), positiveListener);
            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            // Cancel only dismisses the dialog, leaving the current page as it was.
            builder.setNegativeButton(builder.getContext().getText(tv.ip.school.box.R.string.cancel), negativeListener);
            try {
                builder.create().show();
            } catch (Exception ignored) {
            }
        }
    }
}
