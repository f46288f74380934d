/*
 * Immutable event pairing a meeting point with a MeetingPoint.Status, set at construction and read
 * back through status(), meetingPoint() and toString.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Status event for a meeting point.
 *
 */
public final class StatusEvent extends MeetingPointEvent {
    private final MeetingPoint.Status status;

    public StatusEvent(final net.midanex.sdk.MeetingPoint meetingPoint,
                       final MeetingPoint.Status status) {
        super(meetingPoint);
        this.status = status;
    }

    public MeetingPoint.Status status() {
        return status;
    }

    @Override
    public String toString() {
        // As in the other meeting point events, a null meeting point throws NullPointerException
        // when the id is read.
        return "StatusEvent{" +
                "id='" + meetingPoint().id() + '\'' +
                ", status=" + status +
                '}';
    }
}
