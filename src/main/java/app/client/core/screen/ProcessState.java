/*
 * finished is true for FINISHED, ERROR and DESTROYED; fatal is true only for DESTROYED, after
 * which BaseProcessRunner ignores every further transition.
 */
package app.client.core.screen;

/**
 * States of a process runner. Finished states end a recording; a fatal one ends the runner.
 */
public enum ProcessState {
    CREATED(false, false),
    READY(false, false),
    STARTING(false, false),
    RECORDING(false, false),
    STOPPING(false, false),
    PROCESSING(false, false),
    FINISHED(true, false),
    ERROR(true, false),
    DESTROYED(true, true);

    public final boolean finished;
    public final boolean fatal;

    ProcessState(boolean finished, boolean fatal) {
        this.finished = finished;
        this.fatal = fatal;
    }
}
