/*
 * Generic wrapper that holds one other event so it can be passed on as an Event itself.
 */
package net.midanex.sdk.event.util;

import net.midanex.sdk.event.Event;

/**
 * Dead event, wrapping another event.
 *
 */
public final class DeadEvent<E extends Event> extends Event {
    private final E event;

    public DeadEvent(final E event) {
        this.event = event;
    }

    public E event() {
        return event;
    }

    @Override
    public String toString() {
        // Prints only the wrapped event's class; a null event throws NullPointerException here.
        return "DeadEvent{" +
                "event=" + event.getClass() +
                '}';
    }
}
