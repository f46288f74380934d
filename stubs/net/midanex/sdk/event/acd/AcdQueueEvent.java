// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.event.Event;

/**
 * The ACD request was made, moved in the queue or cancelled.
 */
public final class AcdQueueEvent extends Event {
    private final AcdModule.Request request;

    public AcdQueueEvent(final AcdModule.Request request) {
        this.request = request;
    }

    public AcdModule.Request request() {
        return request;
    }

    @Override
    public String toString() {
        return "AcdQueueEvent{" +
                "request=" + request +
                '}';
    }
}
