/*
 * Refreshes the call screen's audio-route controls from the activity's audio controller. It sets
 * the Bluetooth buttons' visibility, the Bluetooth and speaker toggles, and the Bluetooth panel by
 * reading and writing CallActivity fields directly. Because it changes views, it has to run on the
 * UI thread.
 */
package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.CallActivity;
import tv.ip.school.box.R;

public class BluetoothStateRunnable implements Runnable {
    public final CallActivity activity;
    
    public BluetoothStateRunnable(CallActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Both conditions must hold: if Bluetooth is available but the call is not yet connected,
        // both buttons are still hidden.
        if (activity.callConnected && activity.controller.audioController.isBluetoothAvailable()) {
            activity.bluetoothButton.setVisibility(View.VISIBLE);
            activity.bluetoothVideoButton.setVisibility(View.VISIBLE);
        }
        else {
            activity.bluetoothButton.setVisibility(View.GONE);
            activity.bluetoothVideoButton.setVisibility(View.GONE);
        }
        
        // The toggle follows the actual connection, not availability, so a hidden button still
        // gets its state set for when it reappears.
        if (activity.controller.audioController.isBluetoothConnected()) {
            activity.setToggleState(activity.bluetoothButton, true);
            activity.setToggleIcon(
                    activity.bluetoothVideoButton,
                    true,
                    R.drawable.ic_bluetooth_audio_36dp,
                    R.drawable.ic_bluetooth_disabled_36dp
            );
        }
        else {
            activity.setToggleState(activity.bluetoothButton, false);
            activity.setToggleIcon(
                    activity.bluetoothVideoButton,
                    false,
                    R.drawable.ic_bluetooth_audio_36dp,
                    R.drawable.ic_bluetooth_disabled_36dp
            );
        }
        
        // The speaker toggle is driven by whether a headset is connected, not by any speaker
        // setting.
        if (activity.controller.audioController.isHeadsetConnected()) {
            activity.setToggleState(activity.speakerButton, true);
        }
        else {
            activity.setToggleState(activity.speakerButton, false);
        }
        
        // The panel is hidden only when neither a headset nor Bluetooth is connected; either one
        // alone shows it.
        if (!activity.controller.audioController.isHeadsetConnected() && !activity.controller.audioController.isBluetoothConnected()) {
            activity.hideBluetoothPanel();
        }
        else {
            activity.showBluetoothPanel();
        }
    }
}
