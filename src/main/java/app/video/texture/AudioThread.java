/*
 * Runs one capture session: it initializes the shared AudioInput, then repeatedly reads PCM and
 * sends each non-empty, unmuted read to AppContext as an AudioFrame. Each exit from the loop,
 * other than running becoming false, goes through a thrown exception: interruption, a missing
 * record, or transmission stopping. The finally blocks release the record, post a restart when the
 * watchdog asked for one, and cancel the watchdog timer.
 */
package app.video.texture;

import android.util.Log;

import app.chat.AppContext;
import app.media.AudioFrame;

public class AudioThread implements Runnable {

    public final AudioInput audioInput;

    public AudioThread(AudioInput audioInput) {
        this.audioInput = audioInput;
    }

    @Override
    public void run() {
        try {
            AudioInput.initialize(audioInput);

            if (audioInput.audioRecord == null) {
                throw new Exception("record is NULL");
            }

            short[] buffer = new short[audioInput.bufferSize];

            // The first watchdog check comes 5 s after recording starts; later checks follow every
            // 100 ms.
            audioInput.timerHandler.postDelayed(audioInput.timerRunnable, 5000);

            while (audioInput.running) {

                if (Thread.interrupted()) {
                    throw new Exception("Thread.interrupted()");
                }

                if (audioInput.audioRecord == null) {
                    throw new Exception("record is NULL");
                }

                // Capture ends as soon as transmission is disabled or no longer running.
                if (!AppContext.instance.txEnabled || AppContext.instance.isTxRunning() == false) {
                    throw new Exception("Tx NOT Running");
                }

                int read = audioInput.audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    audioInput.gotData = true;
                }

                // Zero and the negative AudioRecord error codes are skipped like muted reads, and
                // they do not count as data for the watchdog.
                if (audioInput.muted || read <= 0) {
                    continue;
                }
                AudioFrame frame = new AudioFrame();
                // Only the first read samples of the reused buffer go into the frame, stamped with
                // wall-clock time. The frame is released right after it is sent.
                frame.setSamples(buffer, read, 1, audioInput.audioRecord.getSampleRate(), 2,
                        System.currentTimeMillis(), 0, false);
                AppContext.instance.sendAudioFrame(frame);
                frame.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("AUDIOLOG", "AudioInput: Exception: " + ex.getMessage());
        } finally {
            try {
                // The record may already be null when stopCapture released it first.
                if (audioInput.audioRecord != null) {
                    audioInput.audioRecord.stop();
                    audioInput.audioRecord.release();
                    audioInput.audioRecord = null;
                }
            } catch (Exception ex) {
                Log.d("AUDIOLOG", "AudioInput: stop: " + ex.getMessage());
            } finally {
                Log.d("AUDIOLOG", "AudioInput: close stream thread");
                Log.d("AUDIOLOG", "AudioInput: need restart: " + audioInput.needRestart);
                // The restart runs through restartHandler on its own Looper thread, not on this
                // exiting capture thread.
                if (audioInput.needRestart) {
                    audioInput.restartHandler.post(audioInput.restartRunnable);
                }
            }
            // Removing the timer keeps a stale tick from firing against the next session, which
            // posts its own timer.
            audioInput.timerHandler.removeCallbacks(audioInput.timerRunnable);
        }
    }
}
