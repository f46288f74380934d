/*
 * Immutable snapshot of an agent request, holding the server's id, a status and the estimated
 * wait; all three are set once in the constructor and only read afterwards.
 */
package com.lanmezo.universal.model;

/**
 * The session's request for an agent, as the server last answered it. Pending until the server
 * answers.
 */
public final class AgentRequest {

    /**
     * isPending() is true for PENDING alone; any other value counts as answered.
     */
    public enum Status {
        PENDING,
        ATTENDEE_REQUEST,
        WAITING_TIME,
        SERVICE_CLOSED,
        SERVICE_UNAVAILABLE,
        AGENT_UNAVAILABLE
    }

    private final String id;
    private final Status status;
    /**
     * Seconds, as estimatedTime() documents; nothing here checks the value's sign or range.
     */
    private final long estimatedTime;

    public AgentRequest(final String id, final Status status, final long estimatedTime) {
        this.id = id;
        this.status = status;
        this.estimatedTime = estimatedTime;
    }

    /**
     * Null while the request is pending.
     */
    public String id() {
        return id;
    }

    public Status status() {
        return status;
    }

    /**
     * The estimated wait, in seconds.
     */
    public long estimatedTime() {
        return estimatedTime;
    }

    public boolean isPending() {
        return status == Status.PENDING;
    }

    @Override
    public String toString() {
        return "AgentRequest{id='" + id + "', status=" + status + ", estimatedTime=" + estimatedTime + '}';
    }
}
