/*
 * Immutable base of the activity log entries, holding the three fields every invitation kind
 * shares. A subclass sets them once through the package-private constructor, so only classes in
 * this package can extend it.
 */
package com.lanmezo.universal.logs;

/**
 * One thing the agent did, as listed by Universal.logs(): when, for which invitation suffix, and
 * whether it succeeded.
 */
public abstract class ActivityLog {

    private final long timestamp;
    private final String suffix;
    private final boolean success;

    ActivityLog(final long timestamp, final String suffix, final boolean success) {
        this.timestamp = timestamp;
        this.suffix = suffix;
        this.success = success;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long timestamp() {
        return timestamp;
    }

    public String suffix() {
        return suffix;
    }

    public boolean success() {
        return success;
    }
}
