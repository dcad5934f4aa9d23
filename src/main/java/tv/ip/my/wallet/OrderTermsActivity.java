/*
 * Displays a remote terms page in a WebView and reports acceptance to the calling activity. The
 * agree button sets RESULT_OK and finishes, while the back button finishes without setting a
 * result, so a caller waiting for a result sees RESULT_CANCELED. A progress bar is hidden once the
 * page finishes loading, and the page's console messages are forwarded to the app logger.
 */
package tv.ip.my.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.listeners.BaseActivity2;
import tv.ip.analytics.log.Logger;
import tv.ip.school.box.R;

public class OrderTermsActivity extends BaseActivity2 {

    public WebSettings webSettings;
    public WebView webView;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_order_terms);

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText("Termo de retirada");

        ImageButton imageBtn = (ImageButton) findViewById(R.id.btn_back);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageButton iconSearch = (ImageButton) findViewById(R.id.btn_open_search);
        // The shared header layout includes a search button that this screen does not use, so it
        // is removed from the layout flow.
        iconSearch.setVisibility(View.GONE);

        Button btnAgree = (Button) findViewById(R.id.btn_agree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // The result intent carries no extras; the caller only needs the result code to
                // know the terms were accepted.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.loadingInfo);

        webView = (WebView) findViewById(R.id.web_view);
        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Starting at the smallest scale together with the wide viewport opens the page zoomed
        // out, and users zoom by pinching because the on-screen zoom controls are hidden.
        webView.setInitialScale(1);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // This callback can fire more than once for a single load, and hiding an already
                // hidden bar is harmless.
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Logger.log("WEBVIEWLOG", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                // Returning the superclass value keeps the WebView's default console handling
                // after logging.
                return super.onConsoleMessage(cm);
            }
        });

        webView.loadUrl("https://portal.example/terms");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
