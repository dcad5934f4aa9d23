/*
 * The constructor ignores its engine argument; instances keep no state and offer no methods at
 * all.
 */
package app.core.engine;

import tv.ip.myheart.core.MyEngine;

/**
 * Transport control of one engine (MyHeartEngine.transport). The app builds it with its engine and
 * calls nothing on it.
 */
public class TransportControl {

    public TransportControl(MyEngine engine) {
    }
}
