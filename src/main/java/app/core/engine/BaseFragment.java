/*
 * The constructor takes an engine but stores nothing, and the class has no members.
 */
package app.core.engine;

import tv.ip.myheart.core.MyEngine;

/**
 * Statistics of one engine (MyHeartEngine.stats, getStats()); not a UI fragment. The app builds it
 * with its engine and calls nothing on it.
 */
public class BaseFragment {

    public BaseFragment(MyEngine engine) {
    }
}
