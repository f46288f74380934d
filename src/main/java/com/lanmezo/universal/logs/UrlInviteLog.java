/*
 * Immutable entry with only the fields of ActivityLog, made through its nested Builder. The
 * Builder's constructor requires the timestamp; suffix stays null and success stays false unless
 * set.
 */
package com.lanmezo.universal.logs;

/**
 * A guest invitation handed back as a URL: it has no invitee and no name.
 */
public class UrlInviteLog extends ActivityLog {

    /**
     * Private, so build() is the only way to create one.
     */
    private UrlInviteLog(final Builder builder) {
        super(builder.timestamp, builder.suffix, builder.success);
    }

    public static class Builder {
        private final long timestamp;
        private String suffix;
        private boolean success;

        public Builder(final long timestamp) {
            this.timestamp = timestamp;
        }

        public Builder suffix(final String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder success(final boolean success) {
            this.success = success;
            return this;
        }

        public UrlInviteLog build() {
            return new UrlInviteLog(this);
        }
    }
}
