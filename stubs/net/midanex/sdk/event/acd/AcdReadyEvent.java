// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.acd;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.event.Event;

/**
 * The ACD request reached an agent.
 */
public final class AcdReadyEvent extends Event {
    private final AcdModule.Request request;

    public AcdReadyEvent(final AcdModule.Request request) {
        this.request = request;
    }

    public AcdModule.Request request() {
        return request;
    }

    @Override
    public String toString() {
        return "AcdReadyEvent{" +
                "request=" + request +
                '}';
    }
}
