// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Base of the events about one call.
 */
public class CallEvent extends Event {
    private final Call call;

    public CallEvent(final Call call) {
        this.call = call;
    }

    public Call call() {
        return call;
    }

    @Override
    public String toString() {
        return "CallEvent{" +
                "call=" + call +
                '}';
    }
}
