/*
 * Immutable bus event closing a registration attempt, in which the credentials field doubles as
 * the success flag.
 */
package com.lanmezo.universal.agent.event;

import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;

import net.midanex.sdk.event.Event;

/**
 * Posted at the end of a registration: with the new credentials on success, without on failure.
 */
public class UniversalAgentRegistrationEvent extends Event {

    private final LanmeZoCredentials credentials;

    /**
     * The failure form leaves the credentials null, which is how subscribers recognize a failed
     * registration.
     */
    public UniversalAgentRegistrationEvent() {
        this(null);
    }

    public UniversalAgentRegistrationEvent(final LanmeZoCredentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Null when the registration failed.
     */
    public LanmeZoCredentials credentials() {
        return credentials;
    }
}
