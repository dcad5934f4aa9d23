/*
 * Shared analytics constants: the default dimension names kept in insertion order, a single
 * default event, the placeholder for a unique dimension, and the current time in whole seconds.
 */
package tv.ip.analytics;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class AnalyticsUtils {
    public static final AnalyticsUtils INSTANCE = null;
    public static final Set<String> DEFAULT_DIMENSIONS;
    public static final Set<String> DEFAULT_EVENTS;
    // Value an in-memory fact holds in its model's unique dimension until a real value is set.
    public static final String DIMENSION_VALUE_UNIQUE_NONE = "none";

    static {
        String[] elements = new String[]{"nick", "realm"};
        // mapCapacity sizes the set so both names fit without rehashing, and iteration order stays
        // nick, then realm.
        LinkedHashSet<String> dimensions = new LinkedHashSet<>(MapsKt.mapCapacity(2));
        for (int index = 0; index < 2; index++) {
            dimensions.add(elements[index]);
        }
        DEFAULT_DIMENSIONS = dimensions;
        DEFAULT_EVENTS = SetsKt.setOf("app_opened");
    }

    public static final long currentTimeSeconds() {
        // Integer division truncates toward zero, so 1999 ms gives 1 second.
        return (System.currentTimeMillis() - 0L) / 1000;
    }
}
