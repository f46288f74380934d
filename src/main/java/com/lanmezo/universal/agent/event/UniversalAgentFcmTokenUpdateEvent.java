/*
 * Reports one attempt to hand the push token to the server, with the token sent and whether the
 * server accepted it, as immutable fields for bus subscribers.
 */
package com.lanmezo.universal.agent.event;

import net.midanex.sdk.event.Event;

/**
 * Posted after the push token was sent to the server on sign-in, with whether the server took it.
 */
public class UniversalAgentFcmTokenUpdateEvent extends Event {

    private final String token;
    private final boolean success;

    public UniversalAgentFcmTokenUpdateEvent(final String token, final boolean success) {
        this.token = token;
        this.success = success;
    }

    public String token() {
        return token;
    }

    public boolean success() {
        return success;
    }
}
