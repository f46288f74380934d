/*
 * Immutable event reporting a failed meeting point operation. It holds the meeting point through
 * the base class, plus the Action naming what failed and a message, all fixed at construction.
 */
package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Meeting point error event.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class ErrorEvent extends MeetingPointEvent {
    private final Action action;
    private final String message;

    public ErrorEvent(final net.midanex.sdk.MeetingPoint meetingPoint,
                      final Action action, final String message) {
        super(meetingPoint);
        this.action = action;
        this.message = message;
    }

    public Action action() {
        return action;
    }

    public String message() {
        return message;
    }

    @Override
    public String toString() {
        // Reads the id through meetingPoint(), so a null meeting point throws NullPointerException
        // here, while a null action or message just prints as null.
        return "ErrorEvent{" +
                "id='" + meetingPoint().id() + '\'' +
                ", action=" + action +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * Enumerator for the actions that can produce an error.
     */
    public enum Action {
        UNKNOWN,
        CREATE,
        UPDATE,
        HOST,
        JOIN,
        ACCEPT,
        DENY,
        CANCEL,
        STOP,
        INVITE,
        LOCK,
        LIST,
        DETAILS,
        DELETE
    }
}
