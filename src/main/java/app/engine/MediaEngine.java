/*
 * Declares only an empty nested Event type, which carries no data and has no behaviour.
 */
package app.engine;

/**
 * The media engine side seen by the video screen; the app names only its Event type (events
 * handed on to the camera stream fragment by PlayerController.onEngineEvent).
 */
public class MediaEngine {

    public static class Event {
    }
}
