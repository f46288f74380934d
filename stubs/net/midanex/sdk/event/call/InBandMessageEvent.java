// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * The far side sent an in-band message on the call. data() is the array as given, not a copy.
 */
public final class InBandMessageEvent extends CallEvent {
    private final byte[] data;

    public InBandMessageEvent(final Call call, final byte[] data) {
        super(call);
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    @Override
    public String toString() {
        return "InBandMessageEvent{" +
                "length=" + (data == null ? 0 : data.length) +
                ", call=" + call() +
                '}';
    }
}
