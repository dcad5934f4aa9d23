/*
 * Decides whether the display's long side becomes the recording's width or its height.
 */
package app.client.core.screen;

/** Screen orientation a projection is recorded in. */
public enum Orientation {
    PORTRAIT, LANDSCAPE
}
