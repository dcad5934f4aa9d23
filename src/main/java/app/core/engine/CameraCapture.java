/*
 * Declares only an empty nested Resolution type; neither class holds data or behaviour.
 */
package app.core.engine;

/**
 * Camera capture of the engine side. The app names only its Resolution type (the call screen's
 * onCaptureResolutionChanged).
 */
public class CameraCapture {

    public static class Resolution {
    }
}
