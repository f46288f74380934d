/*
 * Checks Trace's level filter on the "Universal" log tag. Messages below the current level are
 * dropped, trace() logs at VERBOSE whatever the level, and a throwable is logged as its stack
 * trace. The level set by warn(), error() and debug() persists across tests, so @After restores
 * warn(), the level the first test expects.
 */
package com.lanmezo.universal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    @After
    public void restoreDefaultLevel() {
        Trace.warn();
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("Universal");
    }

    @Test
    public void defaultLevelDropsDebugAndKeepsWarnings() {
        Trace.d("debug line");
        Trace.w("warning line");

        assertEquals(1, logs().size());
        assertEquals(Log.WARN, logs().get(0).type);
        assertEquals("warning line", logs().get(0).msg);
        assertFalse(Trace.isLoggable(Log.INFO));
        assertTrue(Trace.isLoggable(Log.ERROR));
    }

    @Test
    public void lowerLevelLetsDebugThroughAndTraceBypassesTheLevel() {
        Trace.error();
        // At error level trace still logs while the warning is dropped; debug() then lets d()
        // through, which gives a VERBOSE entry and then a DEBUG one.
        Trace.trace("always");
        Trace.w("dropped");
        Trace.debug();
        Trace.d("kept");

        assertEquals(2, logs().size());
        assertEquals(Log.VERBOSE, logs().get(0).type);
        assertEquals(Log.DEBUG, logs().get(1).type);
    }

    @Test
    public void throwableIsLoggedWithItsStackTrace() {
        Trace.e(new IllegalStateException("boom"));

        assertEquals(Log.ERROR, logs().get(0).type);
        // The message is the stack trace text: the exception's class and message first, then
        // frames that include this test class.
        assertTrue(logs().get(0).msg.startsWith("java.lang.IllegalStateException: boom"));
        assertTrue(logs().get(0).msg.contains("at com.lanmezo.universal.util.TraceTest"));
    }
}
