/*
 * Creates a glass session on request. createSession disables the button and shows the progress
 * bar, then posts an empty JSON body to the device's glass path through ServicesController.
 * GlassSessionResponseHandler receives the reply, and cancelConnection puts the button and the
 * progress bar back. The views are looked up once in onCreate and kept in public fields.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.chat.ServicesController;
import app.media.Notification.NotificationType;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.GlassSessionResponseHandler;
import okhttp3.RequestBody;
import tv.ip.school.box.R;

/**
 * Pairs a glass device (drawer, GlassSessionClickListener): "create" asks the server for a glass
 * session (POST /device/{id}/glass) and GlassSessionResponseHandler shows the reply's nick, device id
 * and password as a QR code for the glass device to scan.
 */
public class CreateGlassSessionActivity extends BaseActivity2 {

    public Toolbar toolbar;
    public TextView messageText;
    public Button createSessionButton;
    public ProgressBar progressBar;
    public ImageView qrCodeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_glass_session);

        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        messageText = findViewById(R.id.txt_message);
        createSessionButton = findViewById(R.id.btn_create_session);
        progressBar = findViewById(R.id.progress);
        qrCodeView = findViewById(R.id.img_qr_code);

        createSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSession();
            }
        });
    }

    public void createSession() {
        ServicesController services = controller.servicesController;
        // Without the services or a device id the path cannot be built, so the press does nothing
        // and the button stays enabled.
        if (services == null || services.deviceId == null) {
            return;
        }
        // The button stays disabled until cancelConnection, so a second press cannot send a second
        // request while the first is pending.
        createSessionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // For example, deviceId "abc" gives the path "/device/abc/glass".
        services.postRequest(String.format("/device/%s/glass", services.deviceId),
                RequestBody.create("{}", ServicesController.jsonMediaType()),
                NotificationType.NOTIFICATION_CREATE_GLASS_SESSION,
                new GlassSessionResponseHandler(this));
    }

    /** The request is over (answered or failed): the progress goes away and "create" can be pressed again. */
    public void cancelConnection() {
        progressBar.setVisibility(View.GONE);
        createSessionButton.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
