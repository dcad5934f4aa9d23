package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;

/**
 * The marketplace page ("href" extra) in a WebView. The page talks to the app through the same
 * JavaScript interface as the in-app browser ("myiptvAppInterface"): getObject("token") gives it
 * the "token" extra, and the product it sends back with sendObject (JSON with name, href, price,
 * image) is returned to the chat as the "data" extra. Only pages of the marketplace's own host load
 * here, so no other site reaches the interface.
 */
public class MarketplaceWebViewActivity extends AppCompatActivity {

    public WebView webView;
    public String token;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String href = getIntent().getStringExtra("href");
        token = getIntent().getStringExtra("token");

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        final String host = href != null ? Uri.parse(href).getHost() : null;
        webView.setWebViewClient(new WebViewClient() {
            // A link to another site opens outside the app, away from the interface and its token.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (host != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });
        webView.addJavascriptInterface(new MarketplaceInterface(this), "myiptvAppInterface");
        setContentView(webView);

        if (href == null || href.isEmpty()) {
            finish();
            return;
        }
        webView.loadUrl(href);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.removeJavascriptInterface("myiptvAppInterface");
            webView.destroy();
        }
        super.onDestroy();
    }

    public class MarketplaceInterface extends JsBridge {

        public MarketplaceInterface(Context context) {
            super(context);
        }

        @Override
        @JavascriptInterface
        public String getNick() {
            return AppContext.instance != null ? AppContext.instance.getNickname() : "";
        }

        @Override
        @JavascriptInterface
        public String getObject(String key) {
            JSONObject result = new JSONObject();
            if ("token".equalsIgnoreCase(key) && token != null) {
                try {
                    result.put("token", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result.toString();
        }

        @Override
        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        @Override
        @JavascriptInterface
        public void sendObject(String type, final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent data = new Intent();
                    data.putExtra("data", json);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
    }
}
