/*
 * The constructor ignores its engine argument; instances keep no state and have no methods.
 */
package app.core.engine;

import tv.ip.myheart.core.MyEngine;

/**
 * Relay control of one engine (MyHeartEngine.relay). The app builds it with its engine and calls
 * nothing on it.
 */
public class RelayControl {

    public RelayControl(MyEngine engine) {
    }
}
