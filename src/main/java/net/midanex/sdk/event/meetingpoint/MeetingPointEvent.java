/*
 * Abstract base for the meeting point events: it stores the meeting point once and exposes it
 * through meetingPoint(), and each subclass reads the id from it in its own toString.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.event.Event;

/**
 * Base meeting point event.
 * <br/>All the meeting point events extend this one.
 *
 */
public abstract class MeetingPointEvent extends Event {
    private final net.midanex.sdk.MeetingPoint meetingPoint;

    public MeetingPointEvent(final net.midanex.sdk.MeetingPoint meetingPoint) {
        this.meetingPoint = meetingPoint;
    }

    public net.midanex.sdk.MeetingPoint meetingPoint() {
        return meetingPoint;
    }

    @Override
    public String toString() {
        // Uses the field directly, so a null meeting point throws here.
        return "MeetingPointEvent{" +
                "id='" + meetingPoint.id() + '\'' +
                '}';
    }
}
