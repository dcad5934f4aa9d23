/*
 * Holds one shared Otto Bus for the whole process, so the code that posts permission results and
 * the code that listens for them are always on the same bus.
 */
package tv.ip.permission.bus;

import com.squareup.otto.Bus;

/**
 * The one event bus that carries permission results from PermissionActivity to the waiting
 * Permission request.
 */
public final class BusProvider {

    /**
     * Created once when the class loads and never replaced, so every caller of getInstance
     * receives this same instance.
     */
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
