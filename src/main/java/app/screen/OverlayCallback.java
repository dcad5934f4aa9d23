package app.screen;

/** The owner of a recorder overlay or of the screen-off receiver. */
public interface OverlayCallback {
}
