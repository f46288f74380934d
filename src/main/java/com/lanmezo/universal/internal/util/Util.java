package com.lanmezo.universal.internal.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers shared by the library's internals.
 */
public final class Util {

    private Util() {
    }

    /**
     * Returns the stack trace as text, the way Throwable.printStackTrace() would print it.
     */
    public static String printStackTrace(final Throwable throwable) {
        final StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}
