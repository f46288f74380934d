/*
 * Wraps one Universal.Status value in an Event. Listeners get a new instance for each change and
 * read the value through status().
 */
package com.lanmezo.universal.event;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.event.Event;

/**
 * Posted each time Universal's status changes.
 */
public class UniversalStatusEvent extends Event {
    private final Universal.Status status;

    public UniversalStatusEvent(final Universal.Status status) {
        this.status = status;
    }

    public Universal.Status status() {
        return status;
    }

    @Override
    public String toString() {
        return "UniversalStatusEvent{status=" + status + '}';
    }
}
