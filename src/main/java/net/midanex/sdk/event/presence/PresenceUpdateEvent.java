/*
 * Immutable event carrying one user id and its new integer presence value, set once in the
 * constructor and read through uid(), value() and toString.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.event.Event;

/**
 * Event for the update presence
 *
 */
public final class PresenceUpdateEvent extends Event {
    private final String uid;
    private final int value;

    public PresenceUpdateEvent(final String uid, final int value) {
        this.uid = uid;
        this.value = value;
    }

    public String uid() {
        return uid;
    }

    public int value() {
        return value;
    }

    @Override
    public String toString() {
        return "PresenceUpdateEvent{" +
                "uid='" + uid + '\'' +
                ", value=" + value +
                '}';
    }
}
