/*
 * Holds one error code that is shared across threads; -1 means no error has been recorded.
 */
package app.screen;

public class RecordingStatus {
    public volatile int errorCode = -1;
}
