package app.ui.listeners;

import android.view.View;

import tv.ip.my.activities.CallActivity;
import tv.ip.school.box.R;

/**
 * Syncs the call screen's bluetooth and speaker controls with the current call and audio device
 * state.
 */
public class BluetoothStateRunnable implements Runnable {
    public final CallActivity activity;
    
    public BluetoothStateRunnable(CallActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // The bluetooth toggle only appears during a connected call while bluetooth is available.
        if (activity.appContext.isCallConnected() && activity.appContext.bluetoothManager.isBluetoothAvailable()) {
            activity.bluetoothToggle.setVisibility(View.VISIBLE);
            activity.bluetoothIcon.setVisibility(View.VISIBLE);
        }
        else {
            activity.bluetoothToggle.setVisibility(View.GONE);
            activity.bluetoothIcon.setVisibility(View.GONE);
        }
        
        // The toggle state and icon always follow the actual connection state, even when hidden.
        if (activity.appContext.bluetoothManager.isBluetoothConnected()) {
            CallActivity.setToggleState(activity, activity.bluetoothToggle, true);
            CallActivity.setToggleIcon(
                    activity,
                    activity.bluetoothIcon,
                    true,
                    R.drawable.ic_bluetooth_audio_36dp,
                    R.drawable.ic_bluetooth_disabled_36dp
            );
        }
        else {
            CallActivity.setToggleState(activity, activity.bluetoothToggle, false);
            CallActivity.setToggleIcon(
                    activity,
                    activity.bluetoothIcon,
                    false,
                    R.drawable.ic_bluetooth_audio_36dp,
                    R.drawable.ic_bluetooth_disabled_36dp
            );
        }
        
        // The speaker toggle is set on whenever a headset is connected.
        if (activity.appContext.bluetoothManager.isHeadsetConnected()) {
            CallActivity.setToggleState(activity, activity.speakerToggle, true);
        }
        else {
            CallActivity.setToggleState(activity, activity.speakerToggle, false);
        }
        
        // The panel stays visible while either a headset or bluetooth audio is connected.
        if (!activity.appContext.bluetoothManager.isHeadsetConnected() && !activity.appContext.bluetoothManager.isBluetoothConnected()) {
            activity.hideBluetoothPanel();
        }
        else {
            activity.showBluetoothPanel();
        }
    }
}
