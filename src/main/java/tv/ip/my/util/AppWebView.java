/*
 * Stores page state that WebViewFragment writes and reads back: error, loading and progress. It
 * also tells the fragment's listener when pull-to-refresh may start and when the size has changed.
 * Its static helpers sort URLs by host list: INTERNAL_HOSTS for the webapp opened in
 * MyWebViewActivity, DESKTOP_HOSTS for pages loaded with a desktop user agent. Each list entry may
 * carry a path prefix after the host.
 */
package tv.ip.my.util;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the web tab (WebViewFragment, layout fragment_web_view). It keeps the page state
 * the fragment reads back when it re-attaches a shared web view (load progress, loading, page
 * error), and tells its listener when the pull-to-refresh gesture may start (only with the page
 * scrolled to the top) and when its size changed.
 */
public class AppWebView extends WebView {

    /** Told by the web view about scrolling and resizing (WebViewFragment). */
    public interface AppWebViewListener {
        void disableRefresh();
        void enableRefresh();
        void dispatchOffScreenTouchEvent();
    }

    /** Hosts of the authenticated webapp, opened in MyWebViewActivity. */
    public static final String[] INTERNAL_HOSTS = {"manoapp.com.br/games", "manogames.ip.tv"};

    /** Hosts whose pages are loaded with a desktop user agent. */
    public static final String[] DESKTOP_HOSTS = {"classroom.google.com", "meet.google.com"};

    public AppWebViewListener listener;
    public boolean pageError;
    public boolean loading;
    /**
     * Set from outside; while true, onScrollChanged always turns refresh off.
     */
    public boolean landscape;
    public int loadProgress;

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(AppWebViewListener listener) {
        this.listener = listener;
    }

    public void setPageError(boolean pageError) {
        this.pageError = pageError;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLoadProgress(int loadProgress) {
        this.loadProgress = loadProgress;
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    /** Pull-to-refresh only while the page is at its top, and never in landscape. */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // t is the new vertical scroll offset; 0 means the page is at its very top.
            if (t == 0 && !landscape) {
                listener.enableRefresh();
            } else {
                listener.disableRefresh();
            }
        }
    }

    /** After a resize (rotation, keyboard, app bar) the page is nudged to lay itself out again. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A previous size of 0 means this is the first layout, so only real resizes notify the
        // listener.
        if (listener != null && oldw != 0 && oldh != 0) {
            listener.dispatchOffScreenTouchEvent();
        }
    }

    public static boolean isInternalUrl(String url) {
        return matchesHost(url, INTERNAL_HOSTS);
    }

    public static boolean isDesktopUrl(String url) {
        return matchesHost(url, DESKTOP_HOSTS);
    }

    /** An entry is a host, optionally followed by a path prefix ("host/path"). */
    public static boolean matchesHost(String url, String[] entries) {
        if (url == null) {
            return false;
        }
        // Uri.parse returns a null host for text that is not an absolute URL, so such input
        // matches nothing.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        for (String entry : entries) {
            int slash = entry.indexOf('/');
            // Example: "manoapp.com.br/games" splits into the host "manoapp.com.br" and the path
            // prefix "/games"; an entry without a slash matches on the host alone.
            String entryHost = slash >= 0 ? entry.substring(0, slash) : entry;
            // Hosts are compared ignoring case, and a host must equal the entry exactly, so
            // subdomains do not match.
            if (!host.equalsIgnoreCase(entryHost)) {
                continue;
            }
            if (slash < 0) {
                return true;
            }
            String path = uri.getPath();
            // Only the URL's path is lowercased, so "/Games/x" matches "/games". A plain prefix
            // test also accepts "/gamesx".
            if (path != null && path.toLowerCase().startsWith(entry.substring(slash))) {
                return true;
            }
        }
        return false;
    }
}
