/*
 * Sets up the browser screen in onCreate, reading the page and the open-in-app flag from the
 * intent and the host whitelist from resources. It never loads a URL itself; the subclass decides
 * when to load and uses isUrlAllowedInWebView with showOpenExternalDialog or openExternally for
 * pages that must leave the app. When a page finishes, its title becomes the toolbar title.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.chat.AppContext;
import tv.ip.school.box.R;

/**
 * Base of the in-app browser (MyWebViewActivity): a toolbar over a WebView. The page is the
 * "HREF" extra. With the whitelist on (AppContext.isWhitelistEnabled) only the hosts of
 * R.array.webview_whitelist_hosts load in the app; the others open in another app, after asking
 * when the caller set "FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED". Load errors go to onLoadError.
 */
public abstract class WebViewActivity extends BaseActivity2 {

    /**
     * Set in onCreate; until then this and the other fields are null or false.
     */
    public Toolbar toolbar;
    public WebView webView;
    /**
     * Read from the intent but not loaded here; the subclass loads it.
     */
    public String startUrl;
    /**
     * False when the intent lacks the extra.
     */
    public boolean forceOpenInWebView;
    /**
     * Filled once in onCreate, so isUrlAllowedInWebView must not run before onCreate while the
     * whitelist is on.
     */
    public Set<String> hostWhitelist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        startUrl = getIntent().getStringExtra("HREF");
        forceOpenInWebView = getIntent().getBooleanExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", false);
        // A set drops duplicate resource entries; the order of entries does not affect the check.
        hostWhitelist = new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.webview_whitelist_hosts)));

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are switched on for every page this view loads.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Every load error the client reports is passed on unchanged, so the subclass's
                // handler sees the raw error code.
                onLoadError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is read only after the page finishes, when the document title is
                // known.
                super.onPageFinished(view, url);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(view.getTitle());
                }
            }
        });
    }

    /** The page could not be loaded (WebViewClient error code, description, URL). */
    public abstract void onLoadError(WebView view, int errorCode, String description, String failingUrl);

    /** Every host when the whitelist is off; else a whitelisted host ("*.domain" matches its subdomains). */
    public boolean isUrlAllowedInWebView(String url) {
        if (!AppContext.instance.isWhitelistEnabled()) {
            return true;
        }
        // A URL with no host, such as a bare path, is refused below while the whitelist is on.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (String entry : hostWhitelist) {
            // Exact entries compare case-insensitively, but wildcard entries compare
            // case-sensitively with every "*" removed: "*.example.org" allows "a.example.org"
            // because it ends with ".example.org", but not "example.org".
            if (host.equalsIgnoreCase(entry) || (entry.startsWith("*") && host.endsWith(entry.replace("*", "")))) {
                return true;
            }
        }
        return false;
    }

    /** Asks whether to open the page in another app; closing the screen afterwards when finish is set. */
    public void showOpenExternalDialog(final String url, final boolean finish, final String mimeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both texts insert the app name; the message also shows the URL.
        builder.setTitle(getString(R.string.open_page_outside_appname, getString(R.string.app_name)));
        builder.setMessage(getString(R.string.open_page_outside_appname_message, getString(R.string.app_name), url));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openExternally(url, finish, mimeType);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancelling closes the screen only when finish is set, so with finish false the
                // page stays open.
                if (finish) {
                    finish();
                }
            }
        });
        // With cancelable off, the dialog closes only through its two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    /** Opens the page in another app (chooser); closes this screen when finish is set. */
    public void openExternally(String url, boolean finish, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null or empty mimeType sets only the data, so the system infers the type from the URL.
        if (mimeType != null && !mimeType.isEmpty()) {
            intent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            intent.setData(Uri.parse(url));
        }
        // The new-task flag is set on both the view intent and the chooser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app can take the intent, the exception is printed and the code continues, so the
        // screen still closes when finish is set.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.open_with_)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (finish) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
