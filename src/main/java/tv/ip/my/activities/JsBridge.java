/*
 * Base class for the object handed to a WebView's JavaScript. It keeps the Context it was built
 * with, and subclasses implement the four methods, passing JSON as strings. Method annotations are
 * not inherited, so every override must repeat @JavascriptInterface for a page to be able to call
 * it.
 */
package tv.ip.my.activities;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * What a page loaded in MyWebViewActivity can call through the JavaScript interface
 * ("myiptvAppInterface"); MyWebViewActivity.AppInterface answers it.
 */
public abstract class JsBridge {

    public Context context;

    public JsBridge(Context context) {
        this.context = context;
    }

    /** The user's nick. */
    @JavascriptInterface
    public abstract String getNick();

    /** A JSON object the page asks the app for by key. */
    @JavascriptInterface
    public abstract String getObject(String key);

    /** Closes the web screen. */
    @JavascriptInterface
    public abstract void close();

    /** A JSON object of the given type sent by the page to the app. */
    @JavascriptInterface
    public abstract void sendObject(String type, String json);
}
