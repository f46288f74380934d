// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;

/**
 * A participant joined or left the call; Call.participants() tells which.
 */
public final class ParticipantEvent extends CallEvent {
    private final Participant participant;

    public ParticipantEvent(final Call call, final Participant participant) {
        super(call);
        this.participant = participant;
    }

    public Participant participant() {
        return participant;
    }

    @Override
    public String toString() {
        return "ParticipantEvent{" +
                "participant=" + participant +
                ", call=" + call() +
                '}';
    }
}
