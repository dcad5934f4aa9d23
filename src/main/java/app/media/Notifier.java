/*
 * Shared Observable that marks itself changed and notifies all observers with the published data.
 */
package app.media;

import java.util.Observable;

public class Notifier extends Observable {
    public static Notifier instance = new Notifier();

    public void publish(Object data) {
        synchronized (this) {
            setChanged();
            notifyObservers(data);
        }
    }
}
