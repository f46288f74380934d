/*
 * Groups the enums a configuration URL can map onto; Configuration stores these values as its
 * mode, role and video fields.
 */
package com.lanmezo.universal.model;

/**
 * The values a configuration URL can give for the session mode, the user's role and the video
 * options.
 */
public final class Input {

    /**
     * Private and empty, so Input serves only as a namespace for its enums.
     */
    private Input() {
    }

    public enum Mode {
        PHONE,
        SIX_DIGITS,
        JOIN_INTERNAL,
        JOIN_EXTERNAL,
        INTERNAL,
        HOST,
        WAIT_EXTERNAL,
        WAIT_INTERNAL,
        ACD_EXTERNAL,
        AGENT_REGISTER
    }

    public enum Role {
        HOST,
        GUEST,
        ATTENDEE
    }

    public enum VideoProfile {
        SD,
        MD
    }

    public enum VideoOut {
        FRONT,
        REAR,
        NO
    }
}
