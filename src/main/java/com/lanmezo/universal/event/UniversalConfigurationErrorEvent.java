/*
 * Wraps a free-form reason string in an Event for listeners. The reason is stored exactly as given
 * and may be null, and toString quotes it so logs show where it starts and ends.
 */
package com.lanmezo.universal.event;

import net.midanex.sdk.event.Event;

/**
 * Posted when the session cannot be configured: its reference or invitation could not be
 * resolved, or the engine refused it. The session then stops.
 */
public class UniversalConfigurationErrorEvent extends Event {
    private final String reason;

    public UniversalConfigurationErrorEvent(final String reason) {
        this.reason = reason;
    }

    public String reason() {
        return reason;
    }

    @Override
    public String toString() {
        return "UniversalConfigurationErrorEvent{reason='" + reason + "'}";
    }
}
