/*
 * Immutable event holding two roster numbers, a delta and a size, set once and read back through
 * the accessors.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.event.Event;

/**
 * New roster information event.
 *
 */
public final class RosterEvent extends Event {
    private final int delta;
    private final int size;

    /**
     * Takes delta before size, the reverse of the accessor order, so the two ints are easy to
     * swap.
     */
    public RosterEvent(final int delta, final int size) {
        this.delta = delta;
        this.size = size;
    }

    public int size() {
        return size;
    }

    public int delta() {
        return delta;
    }

    @Override
    public String toString() {
        return "RosterEvent{" +
                "delta=" + delta +
                ", size=" + size +
                '}';
    }
}
