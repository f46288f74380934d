// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

/**
 * A call changed status. status() is the status when the event was made, which the call may
 * have left by the time a subscriber gets it.
 */
public final class StatusEvent extends CallEvent {
    private final Call.Status status;

    public StatusEvent(final Call call) {
        super(call);
        this.status = call.status();
    }

    public Call.Status status() {
        return status;
    }

    @Override
    public String toString() {
        return "StatusEvent{" +
                "status=" + status +
                ", call=" + call() +
                '}';
    }
}
