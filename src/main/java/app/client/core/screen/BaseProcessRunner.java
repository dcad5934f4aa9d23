/*
 * Base for runners: holds the current state and pushes every change to all registered listeners,
 * in list order.
 */
package app.client.core.screen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.screen.RecordingStatus;

/** Keeps the runner's state and tells the listeners of each change. */
public abstract class BaseProcessRunner implements ProcessRunner {
    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified without
     * breaking the loop.
     */
    public final List<RecorderStateListener> listeners = new CopyOnWriteArrayList<>();
    public volatile ProcessState state = ProcessState.CREATED;

    public void transitionTo(ProcessState newState, RecordingStatus status) {
        // a destroyed runner reports nothing more
        if (state == ProcessState.DESTROYED) {
            return;
        }
        // Set before the listeners run, so a listener that reads state sees the new value. Setting
        // the same state twice reports it twice.
        state = newState;
        for (RecorderStateListener listener : listeners) {
            listener.onStateChanged(this, newState, status);
        }
    }
}
