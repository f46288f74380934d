/*
 * Immutable event pairing a meeting point with its MeetingPoint.Lock value, both set at
 * construction and read back through lock(), meetingPoint() and toString.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Event for the meeting point lock status.
 *
 */
public final class LockEvent extends MeetingPointEvent {
    private final MeetingPoint.Lock lock;

    public LockEvent(final net.midanex.sdk.MeetingPoint meetingPoint,
                     final MeetingPoint.Lock lock) {
        super(meetingPoint);
        this.lock = lock;
    }

    public MeetingPoint.Lock lock() {
        return lock;
    }

    @Override
    public String toString() {
        // A null meeting point throws NullPointerException when the id is read.
        return "LockEvent{" +
                "id='" + meetingPoint().id() + '\'' +
                ", lock=" + lock +
                '}';
    }
}
