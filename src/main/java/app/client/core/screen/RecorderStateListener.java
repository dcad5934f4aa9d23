/*
 * Gets the runner that changed, its new state, and a status that is null for STARTING and READY.
 */
package app.client.core.screen;

import app.screen.RecordingStatus;

/** Told of each state a process runner moves to. */
public interface RecorderStateListener {
    void onStateChanged(ProcessRunner runner, ProcessState state, RecordingStatus status);
}
