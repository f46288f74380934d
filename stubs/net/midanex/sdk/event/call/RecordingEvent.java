// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * The call's recording state changed; read it from call().conference().recording().
 */
public final class RecordingEvent extends CallEvent {

    public RecordingEvent(final Call call) {
        super(call);
    }

    @Override
    public String toString() {
        return "RecordingEvent{" +
                "call=" + call() +
                '}';
    }
}
