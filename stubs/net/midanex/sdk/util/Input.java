// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.util;

import java.util.regex.Pattern;

/**
 * Input formats the engine checks.
 */
public enum Input {
    UID("1 to 64 ASCII letters, digits or _ . - @ +", "[A-Za-z0-9_.@+-]{1,64}");

    private final String description;
    private final Pattern pattern;

    Input(final String description, final String regex) {
        this.description = description;
        this.pattern = Pattern.compile(regex);
    }

    /**
     * False for null.
     */
    public boolean isValid(final String value) {
        return value != null && pattern.matcher(value).matches();
    }

    /**
     * Describes the expected format, for messages such as "[uid] must be [...]".
     */
    @Override
    public String toString() {
        return description;
    }
}
