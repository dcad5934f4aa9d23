/*
 * startProjection reports STARTING. Without a projection it only launches the consent activity and
 * returns, and it must be called again once mediaProjection is set. With a projection, it builds a
 * ScreenRecorder sized to the display for the wanted orientation, calls startEncoder and then
 * createDisplay, and reports RECORDING. After that the recorder's own states arrive in onState.
 * They map to STOPPING, to FINISHED followed by READY on a later main-loop turn, or to ERROR,
 * which drops the projection.
 */
package app.client.core.screen;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.screen.RecordingState;
import app.screen.RecordingStatus;
import app.screen.ScreenRecorder;
import app.screen.StateListener;
import tv.ip.my.screenRecorder.ScreenCaptureRequestActivity;

/**
 * Runs screen recordings from a MediaProjection: asks the user for the projection, then starts a
 * ScreenRecorder on it and maps the recorder's states to process states.
 */
public class ProjectionProcessRunner extends BaseProcessRunner implements StateListener {
    public final Context context;
    public MediaProjection mediaProjection;
    public ScreenRecorder screenRecorder;
    /**
     * Overwritten by every startProjection call, including one that stops to ask for consent.
     */
    public Orientation pendingOrientation = Orientation.PORTRAIT;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ProjectionProcessRunner(Context context) {
        this.context = context;
    }

    /** Shows the system's screen-capture consent; the answer comes back to RecorderService. */
    public void requestProjection() {
        Intent intent = new Intent(context, ScreenCaptureRequestActivity.class);
        // Starting an activity from a context that is not an activity requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void startProjection(Orientation orientation) {
        pendingOrientation = orientation;
        // Listeners hear STARTING even when this call only asks for consent.
        transitionTo(ProcessState.STARTING, null);
        if (mediaProjection == null) {
            // started again from SET_PROJECTION once the user allowed it
            requestProjection();
            return;
        }
        RecordingStatus status = new RecordingStatus();
        ScreenRecorder recorder = new ScreenRecorder(mediaProjection, context, this);
        // The recorder gets the same status object that RECORDING is later reported with.
        recorder.errorState = status;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 x 2340 display gives 1080 x 2340 for PORTRAIT and 2340 x 1080 for
        // LANDSCAPE, however the device is held.
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        // the encoder takes even sizes
        recorder.width = (orientation == Orientation.LANDSCAPE ? longSide : shortSide) & ~1;
        // Clearing bit 0 rounds an odd size down, e.g. 2341 becomes 2340; even sizes stay.
        recorder.height = (orientation == Orientation.LANDSCAPE ? shortSide : longSide) & ~1;
        // Only the H265 setting picks HEVC; any other value picks AVC.
        recorder.mimeType = AppContext.instance.settings.hwEncoderType == AppSettings.VideoCodec.H265
                ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        recorder.frameRate = 15;
        // Width times height times 2, e.g. 1080 x 2340 gives 5054400.
        recorder.bitrate = recorder.width * recorder.height * 2;
        // 1000 / 15, about 66.7 ms between frames.
        recorder.frameIntervalMs = 1000.0 / recorder.frameRate;
        // Stored before starting, so onState can reach this recorder even when starting fails.
        screenRecorder = recorder;
        try {
            recorder.startEncoder();
            recorder.createDisplay();
        } catch (RuntimeException e) {
            // On a RuntimeException from either step, this call never reports RECORDING; the error
            // goes through the recorder's reportError.
            recorder.reportError(RecordingState.UNKNOWN_RECORDING_ERROR, 1);
            return;
        }
        transitionTo(ProcessState.RECORDING, status);
    }

    @Override
    public void onState(RecordingState recordingState, RecordingStatus status) {
        // Recorder states other than these three are ignored.
        switch (recordingState) {
            case STOPPING:
                transitionTo(ProcessState.STOPPING, status);
                break;
            case FINISHED:
                transitionTo(ProcessState.FINISHED, status);
                // the projection stays valid, so the runner can record again once the stop is done
                if (mediaProjection != null) {
                    // Posted so READY comes only after every listener has handled FINISHED. The
                    // state check skips it if another transition happened in between.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == ProcessState.FINISHED) {
                                transitionTo(ProcessState.READY, null);
                            }
                        }
                    });
                }
                break;
            case UNKNOWN_RECORDING_ERROR:
                // the display was lost: tear the recorder down quietly and ask for a new projection
                screenRecorder.released = true;
                screenRecorder.stopRecording();
                // Cleared so that the next startProjection asks the user for consent again.
                mediaProjection = null;
                transitionTo(ProcessState.ERROR, status);
                break;
        }
    }
}
