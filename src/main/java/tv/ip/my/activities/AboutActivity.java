/*
 * Shows an about screen: a toolbar with an Up arrow, three buttons that each open
 * MyWebViewActivity on a URL from string resources, and a version line. The buttons differ only in
 * the HREF extra. All of them turn chat and invite off and ask for the web view when the address
 * is whitelisted.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import app.ui.listeners.BaseActivity2;

import tv.ip.myheart.MyHeartJni;
import tv.ip.school.box.R;

public class AboutActivity extends BaseActivity2 {
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String versionName;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        Toolbar toolbar = this.toolbar;
        // With no app_bar view the action bar is left unset and no Up arrow appears.
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.about));
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        Button privacyButton = (Button) findViewById(R.id.btn_privacy);
        Button termsButton = (Button) findViewById(R.id.btn_terms);
        Button helpButton = (Button) findViewById(R.id.btn_help);
        // Each click builds a fresh intent, and the string resource for HREF is read at click
        // time.
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, MyWebViewActivity.class);
                intent.putExtra("HREF", AboutActivity.this.getString(R.string.terms_url));
                intent.putExtra("ENABLE_CHAT", false);
                intent.putExtra("ENABLE_INVITE", false);
                intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                AboutActivity.this.startActivity(intent);
            }
        });
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, MyWebViewActivity.class);
                intent.putExtra("HREF", AboutActivity.this.getString(R.string.privacy_url));
                intent.putExtra("ENABLE_CHAT", false);
                intent.putExtra("ENABLE_INVITE", false);
                intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                AboutActivity.this.startActivity(intent);
            }
        });
        // The help button is hidden when no FAQ address is configured,
        // though its listener is still set.
        if (getString(R.string.faq_url).isEmpty()) {
            helpButton.setVisibility(View.GONE);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, MyWebViewActivity.class);
                intent.putExtra("HREF", AboutActivity.this.getString(R.string.faq_url));
                intent.putExtra("ENABLE_CHAT", false);
                intent.putExtra("ENABLE_INVITE", false);
                intent.putExtra("FORCE_OPEN_IN_WEBVIEW_IF_WHITELISTED", true);
                AboutActivity.this.startActivity(intent);
            }
        });
        TextView textView = (TextView) findViewById(R.id.version);
        // Starts at 0 so a failed lookup still formats, giving an empty name with code 0.
        int versionCode = 0;
        try {
            // getPackageInfo throws when the package is not found. That and any other failure fall
            // back to the defaults in the catch.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
        // Example: versionName 2.5 and versionCode 120 give "2.5 (120) [" followed by the ABI text
        // and "]". Locale.ENGLISH keeps the digits in ASCII whatever the device locale.
        textView.setText(String.format(Locale.ENGLISH, "%s (%d)", versionName, Integer.valueOf(versionCode)) + " [" + MyHeartJni.abi + "]");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the Up arrow enabled in onCreate. Pressing it closes this screen rather
        // than opening any parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
