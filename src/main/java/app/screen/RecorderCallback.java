/*
 * Empty implementation of RecorderEvents.Callback that adds no members.
 */
package app.screen;

public class RecorderCallback implements RecorderEvents.Callback {
}
