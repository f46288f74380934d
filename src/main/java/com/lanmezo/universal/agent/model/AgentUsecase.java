/*
 * Holds the id and hash that identify the agent-to-agent use case. The class is abstract with a
 * protected constructor, so instances come only from subclasses.
 */
package com.lanmezo.universal.agent.model;

/**
 * The agent-to-agent use case of this agent, under which another agent is asked to join a call.
 * Obtained from UniversalAgent.agentUsecase() once the use cases were fetched.
 */
public abstract class AgentUsecase {

    private final int id;
    private final String hash;

    protected AgentUsecase(final int id, final String hash) {
        this.id = id;
        this.hash = hash;
    }

    public int id() {
        return id;
    }

    public String hash() {
        return hash;
    }
}
