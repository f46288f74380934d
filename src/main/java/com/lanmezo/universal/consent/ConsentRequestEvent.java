/*
 * Wraps the pending Consent in an engine Event, so listeners can show its texts and answer through
 * accept() or refuse().
 */
package com.lanmezo.universal.consent;

import net.midanex.sdk.event.Event;

/**
 * Posted while the session is initializing and waits for the user's consent.
 */
public class ConsentRequestEvent extends Event {
    private final Consent consent;

    public ConsentRequestEvent(final Consent consent) {
        this.consent = consent;
    }

    public Consent consent() {
        return consent;
    }
}
