/*
 * Immutable event reporting the result of a registration: a user status and a roster length, both
 * fixed at construction and read back through the accessors and toString.
 */
package net.midanex.sdk.event.presence;

import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;

/**
 * Event for the registration request
 *
 */
public final class RegistrationEvent extends Event {
    private final User.Status status;
    private final int rosterLength;

    public RegistrationEvent(final User.Status status,
                             final int rosterLength) {
        // A null status is stored as given and prints as null.
        this.status = status;
        this.rosterLength = rosterLength;
    }

    public User.Status status() {
        return status;
    }

    public int rosterLength() {
        return rosterLength;
    }

    @Override
    public String toString() {
        return "RegistrationEvent{" +
                "status=" + status +
                ", rosterLength=" + rosterLength +
                '}';
    }
}
