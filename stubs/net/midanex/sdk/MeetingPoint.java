// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * A meeting point, known here only by its id. Nothing in this stand-in creates or hosts one; the
 * type exists for the event.meetingpoint events.
 */
public final class MeetingPoint {

    public enum Lock {
        LOCKED,
        UNLOCKED
    }

    public enum Status {
        HOSTED,
        STOPPED
    }

    private final String id;

    public MeetingPoint(final String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return "MeetingPoint{" +
                "id='" + id + '\'' +
                '}';
    }
}
