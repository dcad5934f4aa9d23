/*
 * Records mono 16-bit PCM from the voice-communication source with echo cancellation, noise
 * suppression and gain control where the device offers them, and restarts recording when it
 * stalls. An AudioThread calls initialize, reads in a loop and sets gotData on each non-empty
 * read. timerRunnable is posted first 5 s after start and then every 100 ms; when a tick finds no
 * data while transmission runs, it sets needRestart and calls stopCapture, which ends the loop.
 * The exiting thread then posts restartRunnable, which starts a fresh AudioThread. Both Handlers
 * use the Looper of the thread that constructs this object, and that thread must have one.
 */
package app.video.texture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.util.Log;

import app.chat.AppContext;
import app.chat.AudioController;

public class AudioInput {
    public int sampleRate = 22050;
    public int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    public AudioRecord audioRecord;
    public AcousticEchoCanceler echoCanceler;
    public NoiseSuppressor noiseSuppressor;
    public AutomaticGainControl gainControl;

    public Thread thread = null;
    public int bufferSize;
    public boolean running;
    public boolean muted;
    public boolean gotData = false;
    public AudioController.AudioMode audioType;

    public Handler timerHandler = new Handler();
    // Stops the capture and marks it for restart when no audio was read since the previous tick
    public Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!gotData && AppContext.instance.isTxRunning()) {
                Log.e("AUDIOLOG", "AudioInput: timer");
                needRestart = true;
                stopCapture();
            }
            // Clearing the flag each tick means the next tick only sees reads made since this one.
            // The timer reposts itself until AudioThread removes it.
            gotData = false;
            timerHandler.postDelayed(this, 100);
        }
    };

    public boolean needRestart = false;
    public Handler restartHandler = new Handler();
    /**
     * A new thread starts only when a stall was flagged and transmission still runs. needRestart
     * is cleared either way, so one stall leads to at most one restart.
     */
    public Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("AUDIOLOG", "AudioInput: restartRunnable");
            if (needRestart && AppContext.instance.isTxRunning()) {
                Log.d("AUDIOLOG", "AudioInput: start");
                thread = new Thread(new AudioThread(AudioInput.this));
                thread.start();
            }
            needRestart = false;
        }
    };

    public AudioInput(AudioController.AudioMode audioType, int sampleRate) {
        this.audioType = audioType;
        Log.d("AUDIOLOG", "AudioInput: audioType: " + this.audioType.name());
        // This sets the same source as the field default; only audioType and sampleRate come from
        // the caller.
        this.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        this.sampleRate = sampleRate;
    }

    public static boolean initialize(AudioInput input) {
        Log.d("AUDIOLOG", "AudioInput: init");
        // Runs on the calling capture thread, so that thread gets urgent-audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // A negative error code from getMinBufferSize makes the AudioRecord constructor throw
        // outside the try below, so the exception goes to the caller.
        input.bufferSize = AudioRecord.getMinBufferSize(input.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        input.audioRecord = new AudioRecord(input.audioSource, input.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, input.bufferSize);

        // Each effect binds to the record's audio session id, and is created only when the device
        // reports it as available.
        if (AcousticEchoCanceler.isAvailable()) {
            input.echoCanceler = AcousticEchoCanceler.create(input.audioRecord.getAudioSessionId());
            input.echoCanceler.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            input.noiseSuppressor = NoiseSuppressor.create(input.audioRecord.getAudioSessionId());
            input.noiseSuppressor.setEnabled(true);
        }
        if (AutomaticGainControl.isAvailable()) {
            input.gainControl = AutomaticGainControl.create(input.audioRecord.getAudioSessionId());
            input.gainControl.setEnabled(true);
        }
        try {
            // Start the record from native mic
            Log.d("AUDIOLOG", "AudioInput: record.startRecording()");
            input.audioRecord.startRecording();
            input.running = true;

        } catch (Exception ex) {
            Log.d("AUDIOLOG", "AudioInput: Exception: " + ex.getMessage());
            try {
                input.audioRecord.stop();
            } catch (Exception ignored) {
            }
            input.audioRecord.release();
            input.audioRecord = null;
            input.running = false;
            return false;
        }

        return true;
    }

    /**
     * Interrupting the thread and clearing running both end the AudioThread read loop. The effects
     * are disabled and released before the record is stopped and released. The return value is
     * always 1.
     */
    public int stopCapture() {
        Log.d("AUDIOLOG", "AudioInput: stop");
        if (thread != null) {
            try {
                thread.interrupt();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        running = false;

        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }

        try {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception ex) {
            Log.d("AUDIOLOG", "AudioInput: stop: " + ex.getMessage());
        } finally {
            Log.d("AUDIOLOG", "AudioInput: close stream thread");
        }

        return 1;
    }
}
