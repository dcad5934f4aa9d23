/*
 * Empty interface in the player package that declares no methods.
 */
package app.youtube.player;

public interface PlayerObserver {
}
