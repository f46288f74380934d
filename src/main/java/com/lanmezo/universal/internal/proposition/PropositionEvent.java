/*
 * Carries one Proposition as an event, and the dialog reacts to it in onPropositionEvent.
 */
package com.lanmezo.universal.internal.proposition;

import net.midanex.sdk.event.Event;

public class PropositionEvent extends Event {

    private final Proposition proposition;

    public PropositionEvent(Proposition proposition) {
        this.proposition = proposition;
    }

    public Proposition proposition() {
        return proposition;
    }
}
