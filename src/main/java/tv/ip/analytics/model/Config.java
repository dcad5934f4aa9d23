/*
 * Holds analytics settings: a flush interval, a collect interval and a list of fact entities, set
 * once in a constructor and read through getters, with toString printing all three on one line.
 * The second constructor swaps in defaults for the intervals picked by mask bits, then delegates
 * to the first.
 */
package tv.ip.analytics.model;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import tv.ip.analytics.database.FactModelEntity;

public final class Config {
    private final long collectInterval;
    private final List<FactModelEntity> facts;
    private final long flushInterval;

    public final long getCollectInterval() {
        return this.collectInterval;
    }

    public final List<FactModelEntity> getFacts() {
        return this.facts;
    }

    public final long getFlushInterval() {
        return this.flushInterval;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("flushInterval: ");
        sb.append(this.flushInterval);
        sb.append(", collectInterval: ");
        sb.append(this.collectInterval);
        sb.append(", facts: ");
        sb.append(this.facts);
        return sb.toString();
    }

    public Config(long flushInterval, long collectInterval, List<FactModelEntity> facts) {
        this.flushInterval = flushInterval;
        this.collectInterval = collectInterval;
        this.facts = facts;
    }

    // bits of mask select the defaults: 1 = flushInterval, 2 = collectInterval
    public Config(long flushInterval, long collectInterval, List list, int mask, DefaultConstructorMarker marker) {
        // Example: mask 2 keeps the passed flushInterval but uses 30 for collectInterval, and mask
        // 3 gives 60 and 30 whatever was passed. The list is handed through unchanged in every
        // case.
        this((mask & 1) != 0 ? 60L : flushInterval, (mask & 2) != 0 ? 30L : collectInterval, list);
    }
}
