package app.client.core.screen;

import app.screen.OverlayCallback;

/** A runner that drives one recording process. */
public interface ProcessRunner {
    /** A listener of the runner; it also answers the overlays and the screen-off receiver. */
    interface ProcessListener extends RecorderStateListener, OverlayCallback {
    }
}
