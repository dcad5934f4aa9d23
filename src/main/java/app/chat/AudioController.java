/*
 * Switches call audio between Bluetooth SCO and the speakerphone through the platform
 * AudioManager, and reports which outputs are connected. The constructor seeds speakerOn from the
 * current speakerphone setting, and toggleBluetoothState keeps that field and the platform setting
 * in step. The connection checks read the output device list on API 23 (M) and later, and fall
 * back to the older AudioManager flags below that.
 */
package app.chat;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

/**
 * Audio routing of calls and transmissions: the speakerphone state and Bluetooth SCO, and which
 * output devices are connected.
 */
public class AudioController {

    /** The platform's audio modes (AudioManager.MODE_*) in which audio is captured and played. */
    public enum AudioMode {
        NORMAL,
        RINGTONE,
        IN_CALL,
        IN_COMMUNICATION
    }

    public AudioManager audioManager;
    /**
     * Holds the speakerphone state last applied by toggleBluetoothState, or the platform state
     * read at construction.
     */
    public boolean speakerOn;

    public AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        speakerOn = audioManager.isSpeakerphoneOn();
    }

    /**
     * Turns Bluetooth SCO on (speaker off) when it is off, and off when it is on; then the
     * speakerphone takes speakerWhenOff.
     */
    public void toggleBluetoothState(boolean speakerWhenOff) {
        // When SCO is off, speakerOn is cleared before SCO starts, so the final setSpeakerphoneOn
        // turns the speaker off while SCO carries the audio.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            speakerOn = speakerWhenOff;
        } else {
            speakerOn = false;
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        // This runs on both branches, so after leaving SCO with speakerWhenOff true the
        // loudspeaker takes the audio, and with false it stays off.
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    /** Bluetooth is on: a Bluetooth headset can take the call audio. */
    public boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // All three conditions must hold; a device with no Bluetooth adapter gets null here and
        // reports false.
        return adapter != null && adapter.isEnabled() && audioManager.isBluetoothScoAvailableOffCall();
    }

    public boolean isBluetoothConnected() {
        // getDevices exists only from API 23, so older versions read the legacy SCO and A2DP flags
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
        }
        // Any Bluetooth SCO or A2DP output in the list counts, whether or not audio is currently
        // routed to it.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    /** A headset or Bluetooth audio takes the sound (the earpiece/speaker choice does not apply). */
    public boolean isConnected() {
        return isHeadsetConnected() || isBluetoothConnected();
    }

    public boolean isHeadsetConnected() {
        // This follows the same API split as isBluetoothConnected; USB headsets are only
        // recognised on API 23 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }
}
