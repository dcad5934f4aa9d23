/*
 * A callback that receives each recorder state together with its status.
 */
package app.screen;

/** Receives the states of a ScreenRecorder. */
public interface StateListener {
    void onState(RecordingState state, RecordingStatus status);
}
