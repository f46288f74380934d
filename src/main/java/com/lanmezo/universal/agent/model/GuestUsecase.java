/*
 * Holds the integer id of a guest use case, fixed once through the protected constructor that
 * concrete subclasses call.
 */
package com.lanmezo.universal.agent.model;

/**
 * The agent-to-guest use case of this agent, under which guests are invited. Obtained from
 * UniversalAgent.guestUsecase() once the use cases were fetched.
 */
public abstract class GuestUsecase {

    private final int id;

    protected GuestUsecase(final int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
