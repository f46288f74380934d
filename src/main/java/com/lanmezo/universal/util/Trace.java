/*
 * Gives the library one log tag and a process-wide threshold, set by the level methods, that
 * filters the v/d/i/w/e calls. A message is written only when its level is at or above the
 * threshold, using the Log constants' ordering VERBOSE < DEBUG < INFO < WARN < ERROR. trace()
 * skips the filter entirely.
 */
package com.lanmezo.universal.util;

import android.util.Log;

public final class Trace {
    private static final String TAG = "Universal";

    /**
     * Shared by every caller; WARN means d() and i() are dropped until debug() or verbose() lowers
     * it.
     */
    private static int level = Log.WARN;

    private Trace() {
    }

    /* Levels */

    public static void verbose() {
        level = Log.VERBOSE;
    }

    public static void debug() {
        level = Log.DEBUG;
    }

    public static void info() {
        level = Log.INFO;
    }

    public static void warn() {
        level = Log.WARN;
    }

    public static void error() {
        level = Log.ERROR;
    }

    /* Log */

    public static void v(final String message) {
        log(Log.VERBOSE, message);
    }

    public static void d(final String message) {
        log(Log.DEBUG, message);
    }

    public static void i(final String message) {
        log(Log.INFO, message);
    }

    public static void w(final String message) {
        log(Log.WARN, message);
    }

    public static void e(final String message) {
        log(Log.ERROR, message);
    }

    /**
     * Always written at verbose priority, whatever the threshold is.
     */
    public static void trace(final String message) {
        Log.v(TAG, message);
    }

    public static void e(final Throwable throwable) {
        log(Log.ERROR, com.lanmezo.universal.internal.util.Util.printStackTrace(throwable));
    }

    private static void log(final int level, final String message) {
        // The field, qualified with Trace, is compared with the parameter. With the threshold at
        // INFO, w() passes and d() does not.
        if (Trace.level <= level) {
            switch (level) {
                case Log.ERROR:
                    Log.e(TAG, message);
                    break;
                case Log.WARN:
                    Log.w(TAG, message);
                    break;
                case Log.INFO:
                    Log.i(TAG, message);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, message);
                    break;
                case Log.VERBOSE:
                    Log.v(TAG, message);
                    break;
                // Only reached when a level other than the five Log constants is passed, and then
                // logs as verbose.
                default:
                    Log.v(TAG, message);
                    break;
            }
        }
    }

    /**
     * Uses the same test as log(), so callers can skip building a costly message that would be
     * dropped.
     */
    public static boolean isLoggable(final int level) {
        return Trace.level <= level;
    }

}
