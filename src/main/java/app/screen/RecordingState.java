/*
 * Lists the states a screen recorder reports, including an unknown error.
 */
package app.screen;

/** States a ScreenRecorder reports. */
public enum RecordingState {
    STOPPING, FINISHED, UNKNOWN_RECORDING_ERROR
}
