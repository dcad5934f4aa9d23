package app.screen;

/** Events of the screen recorder. */
public class RecorderEvents {
    /** Receiver of recorder events. */
    public interface Callback {
    }
}
