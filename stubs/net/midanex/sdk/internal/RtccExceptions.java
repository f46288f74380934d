// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.internal;

public final class RtccExceptions {

    private RtccExceptions() {
    }

    /**
     * Returns the exception without throwing it.
     */
    public static RuntimeException newRuntimeException(final String message) {
        return new RuntimeException(message);
    }
}
