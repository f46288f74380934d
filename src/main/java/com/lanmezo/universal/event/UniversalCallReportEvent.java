/*
 * Wraps the engine's Call.EndReason in an Event, so listeners learn how the session's call ended.
 * The value is fixed at construction and printed by toString.
 */
package com.lanmezo.universal.event;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/**
 * Posted once the session's call has ended, with how it ended.
 */
public class UniversalCallReportEvent extends Event {
    private final Call.EndReason endReason;

    public UniversalCallReportEvent(final Call.EndReason endReason) {
        this.endReason = endReason;
    }

    public Call.EndReason endReason() {
        return endReason;
    }

    @Override
    public String toString() {
        return "UniversalCallReportEvent{endReason=" + endReason + '}';
    }
}
