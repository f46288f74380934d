package net.midanex.sdk.event.meetingpoint;

import net.midanex.sdk.MeetingPoint;

/**
 * Request event for enter the meeting.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class RequestEvent extends MeetingPointEvent {
    private final Type type;
    private final String uid;
    private final String displayName;

    /**
     * Short form for requests that carry no peer. uid() and displayName() then return null, so
     * callers must check before using them.
     */
    @SuppressWarnings("NullableProblems")
    public RequestEvent(final net.midanex.sdk.MeetingPoint meetingPoint,
                        final Type type) {
        super(meetingPoint);
        this.type = type;
        uid = null;
        displayName = null;
    }

    /**
     * Full form for requests tied to one peer. Both uid and displayName are kept exactly as
     * passed, with no null or empty check.
     */
    public RequestEvent(final net.midanex.sdk.MeetingPoint meetingPoint,
                           final Type type,
                           final String uid,
                           final String displayName) {
        super(meetingPoint);
        this.type = type;
        this.uid = uid;
        this.displayName = displayName;
    }

    public Type type() {
        return type;
    }

    public String uid() {
        return uid;
    }

    public String displayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // A null uid or displayName prints as the word null inside quotes, e.g. uid='null', which
        // looks the same as the literal string "null".
        return "RequestEvent{" +
                "id='" + meetingPoint().id() + '\'' +
                ", type=" + type +
                ", uid='" + uid + '\'' +
                ", displayName='" + displayName + '\'' +
                '}';
    }

    /**
     * Enumerator for the requests events.
     */
    public enum Type {
        /** Request to accept an incoming request */
        ACCEPT,
        /** Request to deny an incoming request */
        DENY,
        /** Request to cancel an outgoing request */
        CANCEL,
        /** Request to join the meeting point */
        JOIN,
        /** Request an invitation to join the meeting point */
        INVITE
    }
}
