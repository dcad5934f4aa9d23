package app.video;

/**
 * Information about a video frame, handed to the screens by ControllerListener.onFrameInfo. The
 * app reads none of it yet.
 */
public class FrameInfo {
}
