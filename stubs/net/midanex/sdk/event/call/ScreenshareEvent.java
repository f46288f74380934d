// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * The far side started or stopped sharing its screen; read it from call().screenshare().isReceiving().
 */
public final class ScreenshareEvent extends CallEvent {

    public ScreenshareEvent(final Call call) {
        super(call);
    }

    @Override
    public String toString() {
        return "ScreenshareEvent{" +
                "call=" + call() +
                '}';
    }
}
