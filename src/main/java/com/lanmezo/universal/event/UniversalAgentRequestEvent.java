/*
 * Wraps the model AgentRequest built from the server's answer in an Event, and listeners read it
 * through request(). toString embeds the request's own string form, so a log line shows its
 * fields.
 */
package com.lanmezo.universal.event;

import com.lanmezo.universal.model.AgentRequest;

import net.midanex.sdk.event.Event;

/**
 * Posted when the server answers the session's agent request, with its status and estimated wait.
 */
public class UniversalAgentRequestEvent extends Event {
    private final AgentRequest request;

    public UniversalAgentRequestEvent(final AgentRequest request) {
        this.request = request;
    }

    public AgentRequest request() {
        return request;
    }

    @Override
    public String toString() {
        return "UniversalAgentRequestEvent{request=" + request + '}';
    }
}
