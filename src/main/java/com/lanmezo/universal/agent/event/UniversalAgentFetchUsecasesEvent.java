/*
 * Immutable result of a use-case fetch for bus subscribers, with one field for each kind of use
 * case.
 */
package com.lanmezo.universal.agent.event;

import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestUsecase;

import net.midanex.sdk.event.Event;

/**
 * Posted after the agent's use cases were fetched. A failed fetch carries none; a successful one
 * carries each kind the server offers, or null for a kind it does not.
 */
public class UniversalAgentFetchUsecasesEvent extends Event {

    private final GuestUsecase guestUsecase;
    private final AcdUsecase acdUsecase;
    private final AgentUsecase agentUsecase;

    /**
     * The failure form leaves all three kinds null. A success in which the server offers no kind
     * looks the same, so the fields alone cannot tell these two cases apart.
     */
    public UniversalAgentFetchUsecasesEvent() {
        this(null, null, null);
    }

    public UniversalAgentFetchUsecasesEvent(final GuestUsecase guestUsecase, final AcdUsecase acdUsecase,
            final AgentUsecase agentUsecase) {
        this.guestUsecase = guestUsecase;
        this.acdUsecase = acdUsecase;
        this.agentUsecase = agentUsecase;
    }

    public GuestUsecase guestUsecase() {
        return guestUsecase;
    }

    public AcdUsecase acdUsecase() {
        return acdUsecase;
    }

    public AgentUsecase agentUsecase() {
        return agentUsecase;
    }
}
