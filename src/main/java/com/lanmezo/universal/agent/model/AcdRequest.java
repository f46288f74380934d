/*
 * Immutable pair of an ACD use case and the caller's reference, handed to
 * UniversalAgent.executeAcd to start a distributed call.
 */
package com.lanmezo.universal.agent.model;

/**
 * A distributed call to start on an ACD product, under the given reference (the display name of
 * the caller).
 */
public class AcdRequest {

    private final AcdUsecase usecase;
    private final String reference;

    public AcdRequest(final AcdUsecase usecase, final String reference) {
        this.usecase = usecase;
        this.reference = reference;
    }

    public AcdUsecase usecase() {
        return usecase;
    }

    public String reference() {
        return reference;
    }
}
