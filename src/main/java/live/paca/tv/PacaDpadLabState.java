/*
 * Holds process-wide switches that MainActivity reads to route keys, and the sequence counter for
 * lab events. The fields are static atomics, so any thread can flip them without locking. INSTANCE
 * and its getters only return these same shared objects.
 */
package live.paca.tv;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PacaDpadLabState {
    public static final PacaDpadLabState INSTANCE = new PacaDpadLabState();
    public static final AtomicBoolean enabled = new AtomicBoolean(false);
    public static final AtomicBoolean seriesDetailConsumesDpad = new AtomicBoolean(false);
    public static final AtomicBoolean playerConsumesKeys = new AtomicBoolean(false);
    private static final AtomicInteger seq = new AtomicInteger(0);

    private PacaDpadLabState() {}

    public final AtomicBoolean getEnabled() {
        return enabled;
    }

    public final AtomicBoolean getPlayerConsumesKeys() {
        return playerConsumesKeys;
    }

    public final AtomicInteger getSeq() {
        return seq;
    }

    public final AtomicBoolean getSeriesDetailConsumesDpad() {
        return seriesDetailConsumesDpad;
    }
}
