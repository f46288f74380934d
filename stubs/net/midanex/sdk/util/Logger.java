// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The engine's loggers, each writing to android.util.Log under its own tag.
 */
public enum Logger {
    ENGINE("Rtcc"),
    SCREENSHARE_PRODUCER("RtccScreenshareProducer"),
    VIDEO_CONSUMER("RtccVideoConsumer"),
    VIDEO_PRODUCER("RtccVideoProducer");

    /**
     * Debug logging switch, off by default. d(...) logs nothing while it is off; callers test it
     * first to skip building costly messages.
     */
    public volatile boolean d;

    private final String tag;

    Logger(final String tag) {
        this.tag = tag;
    }

    /**
     * A format with no arguments is logged as is, so a lone '%' is safe.
     */
    public void d(final String format, final Object... args) {
        if (d) {
            Log.d(tag, format(format, args));
        }
    }

    public void e(final String format, final Object... args) {
        Log.e(tag, format(format, args));
    }

    public void e(final String message, final Throwable t) {
        Log.e(tag, message, t);
    }

    public void w(final String message) {
        Log.w(tag, message);
    }

    private static String format(final String format, final Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            // A bad format must not break the caller; the raw parts are logged instead.
            return format + ' ' + Arrays.toString(args);
        }
    }
}
