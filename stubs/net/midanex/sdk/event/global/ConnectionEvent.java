// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.global;

import net.midanex.sdk.event.Event;

/**
 * The engine connected or disconnected.
 */
public final class ConnectionEvent extends Event {

    public enum Status {
        CONNECTED,
        DISCONNECTED
    }

    private final Status status;

    public ConnectionEvent(final Status status) {
        this.status = status;
    }

    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        return "ConnectionEvent{" +
                "status=" + status +
                '}';
    }
}
