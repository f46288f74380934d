/*
 * Holds an ACD product's title and hash. Concrete subclasses supply the reference the product's
 * calls are made under.
 */
package com.lanmezo.universal.agent.model;

/**
 * The distributed-call (ACD) product of this agent. Obtained from UniversalAgent.acdUsecase() once
 * the use cases were fetched.
 */
public abstract class AcdUsecase {

    private final String title;
    private final String hash;

    /**
     * Protected, so only subclasses create instances; the class is abstract because reference()
     * has no default.
     */
    protected AcdUsecase(final String title, final String hash) {
        this.title = title;
        this.hash = hash;
    }

    public String title() {
        return title;
    }

    public String hash() {
        return hash;
    }

    /**
     * The name the calls of this product are made under.
     */
    public abstract String reference();
}
