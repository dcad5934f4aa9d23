/*
 * Starts the system's screen capture prompt once, then forwards the outcome to RecorderService as
 * a service intent and closes itself, so the activity never outlives the prompt.
 */
package tv.ip.my.screenRecorder;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

/**
 * Asks the user for screen capture and hands the answer to RecorderService (SET_PROJECTION with
 * the result data, or PROJECTION_DENY).
 */
public class ScreenCaptureRequestActivity extends Activity {
    public static final int REQUEST_PROJECTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: an activity recreated with saved state, for example after
        // rotation, does not open a second prompt.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PROJECTION) {
            return;
        }
        Intent intent = new Intent(this, RecorderService.class);
        // A result of OK that carries no data is treated as a denial.
        if (resultCode == RESULT_OK && data != null) {
            intent.setAction("iptv.intent.action.SET_PROJECTION");
            // The whole result intent goes to the service as "projection_data".
            intent.putExtra("projection_data", data);
        } else {
            intent.setAction("iptv.intent.action.PROJECTION_DENY");
        }
        startService(intent);
        // Finished in both cases, so nothing of this activity stays on screen.
        finish();
    }
}
