/*
 * Builds a one-line error screen in code, with no layout, that shows the processor family held in
 * MyHeartJni.abi centred on the screen.
 */
package tv.ip.my.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import tv.ip.myheart.MyHeartJni;

/**
 * Shown instead of the main screen when the native media engine could not be loaded on this
 * device (MyHeartJni.loadFailed); it names the processor family the engine was looked up for.
 */
public class MissingPlatform extends Activity {

    public TextView messageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText = new TextView(this);
        messageText.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels for the padding on every side; at density 2.0 that is 48 px.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        messageText.setPadding(pad, pad, pad, pad);
        messageText.setText("This device's platform is not supported [" + MyHeartJni.abi + "]");
        setContentView(messageText);
    }
}
