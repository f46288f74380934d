/*
 * Event that carries only the meeting point and signals through its type alone; toString prints
 * just the meeting point id.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Event for an update on the meeting point.
 *
 */
public final class UpdateEvent extends MeetingPointEvent {
    public UpdateEvent(final net.midanex.sdk.MeetingPoint meetingPoint) {
        super(meetingPoint);
    }

    @Override
    public String toString() {
        return "UpdateEvent{" +
                "id='" + meetingPoint().id() + '\'' +
                '}';
    }
}
