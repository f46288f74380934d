/*
 * Immutable log entry made through its nested Builder. The Builder's constructor requires the
 * timestamp and the invitee, while name, suffix and success are optional and default to null, null
 * and false.
 */
package com.lanmezo.universal.logs;

/**
 * A guest invitation sent by e-mail.
 */
public class EmailInviteLog extends ActivityLog {

    private final String invitee;
    private final String name;

    /**
     * Private, so an instance comes only from Builder.build(), which copies the builder's current
     * values. The same builder can then be changed and built again.
     */
    private EmailInviteLog(final Builder builder) {
        super(builder.timestamp, builder.suffix, builder.success);
        this.invitee = builder.invitee;
        this.name = builder.name;
    }

    public String invitee() {
        return invitee;
    }

    public String name() {
        return name;
    }

    public static class Builder {
        private final long timestamp;
        private final String invitee;
        private String name;
        private String suffix;
        private boolean success;

        public Builder(final long timestamp, final String invitee) {
            this.timestamp = timestamp;
            this.invitee = invitee;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder suffix(final String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder success(final boolean success) {
            this.success = success;
            return this;
        }

        public EmailInviteLog build() {
            return new EmailInviteLog(this);
        }
    }
}
