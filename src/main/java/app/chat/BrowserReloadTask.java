/*
 * Reloads the cached WebView at the settings URL after stopping any load in progress; a missing
 * WebView does nothing and any exception is swallowed.
 */
package app.chat;

import android.webkit.WebView;

public class BrowserReloadTask implements Runnable {
    public final AppContext browser;

    public BrowserReloadTask(AppContext browser) {
        this.browser = browser;
    }

    @Override
    public void run() {
        try {
            WebView webView = browser.cachedWebView;
            if (webView != null) {
                webView.stopLoading();
                browser.cachedWebView.loadUrl(browser.settings.getWebViewUrl());
            }
        } catch (Exception e) {}
    }
}
