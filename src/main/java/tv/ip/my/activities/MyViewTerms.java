/*
 * Shows a terms page from the url extra in a WebView and reports agreement as the activity result.
 * The agree button finishes with RESULT_OK, while the close button finishes without setting a
 * result, which Android reports as RESULT_CANCELED. The progress bar stays visible until a page
 * finishes loading.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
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

import app.ui.listeners.BaseActivity2;
import app.media.AppLog;

public class MyViewTerms extends BaseActivity2
{
	public ProgressBar loadingBar;
    public WebView webView;
    public WebSettings webSettings;

	@SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so it is already in place while the base activity's
		// onCreate runs.
		requireLogin = false;
        super.onCreate(savedInstanceState);

		checkOnResume = false;

        setContentView(tv.ip.school.box.R.layout.activity_view_terms);

        loadingBar = (ProgressBar) findViewById(tv.ip.school.box.R.id.loadingInfo);

        webView = (WebView) findViewById(tv.ip.school.box.R.id.web_view);
	    webSettings = webView.getSettings();

	    webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setDisplayZoomControls(false);
	    webSettings.setUseWideViewPort(true);

	    final String url;

	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setAllowFileAccess(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setDatabaseEnabled(true);

	    // A scale of 1 is the smallest initial zoom, so with the wide viewport the page opens
	    // fully zoomed out; pinch zoom stays on while the on-screen controls are hidden.
	    webView.setInitialScale(1);
	    webView.setWebViewClient(new WebViewClient()
	    {
		    @Override
		    public void onPageFinished(WebView view, String url)
		    {
			    loadingBar.setVisibility(View.GONE);
		    }

	    });

	    webView.setWebChromeClient(new WebChromeClient()
	    {
		    @Override
		    public boolean onConsoleMessage(ConsoleMessage cmsg)
		    {
			    AppLog.logDebug("WEBVIEWLOG", cmsg.message() + " -- From line "
			            + cmsg.lineNumber() + " of "
			            + cmsg.sourceId());
			    // Page console output is logged under WEBVIEWLOG, then given the default handling.
			    return super.onConsoleMessage(cmsg);
		    }
	    });


	    url = getIntent().getStringExtra("url");

	    webView.loadUrl(url);

	    ImageButton btn_close = (ImageButton) this.findViewById(tv.ip.school.box.R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener()
		{
		 @Override
		 public void onClick(View v)
		 {
			 finish();
		 }
		});

	  Button btn_agree = (Button) this.findViewById(tv.ip.school.box.R.id.btn_terms_agree);
	  btn_agree.setOnClickListener(new View.OnClickListener()
	  {
		 @Override
		 public void onClick(View v)
		 {
			 Intent intent = new Intent();

			 // An empty intent is enough here, since only the RESULT_OK code tells the caller the
			 // terms were accepted.
			 setResult(RESULT_OK, intent);

			 finish();
		 }
	  });

    }
	
	
}
