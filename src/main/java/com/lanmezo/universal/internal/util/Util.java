/*
 * Stateless helpers used across the library: turning a throwable into text, checking the overlay
 * permission and the network, measuring the display, testing the API level, choosing which video
 * fills the call screen and formatting byte counts. Each method reads only its arguments and the
 * system services they lead to, and keeps no state between calls.
 */
package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.lanmezo.universal.internal.view.Size;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import net.midanex.sdk.Call;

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
        // The PrintWriter writes into the StringWriter, whose buffer holds the whole trace once
        // printStackTrace returns.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * True when this app may add overlay windows; before Android M the manifest permission is
     * enough.
     */
    public static boolean canDrawOverlays(final Context context) {
        // The check short-circuits on older versions, so Settings.canDrawOverlays, which was added
        // in M, is never called there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The whole display in pixels, system bars included (from Android 4.2; before, without them).
     */
    public static Size getScreenSize(final WindowManager windowManager) {
        final Display display = windowManager.getDefaultDisplay();
        final Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize includes the space the system bars take; getSize gives only the part
            // left to the app.
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return new Size(size.x, size.y);
    }

    /**
     * Android 4.0.3 (API 15) or later.
     */
    public static boolean hasIcsMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * True when the local video fills the call screen: a guest or an attendee shows what its
     * camera sees, so its producer is the main view while it sends; a host watches the remote
     * video instead.
     */
    public static boolean videoProducerToFullscreen(final Call call, final Configuration configuration) {
        // Both parts must hold: a host never gets the local video fullscreen, and the other roles
        // get it only while their video is sending.
        return configuration.role() != Input.Role.HOST && call.video().isSending();
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        // A null result means there is no active network at all; isConnected then tells whether it
        // can carry data now.
        return network != null && network.isConnected();
    }

    /**
     * A size for people to read, in steps of 1024: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String bytes2size(final long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The exponent counts how many times 1024 fits: for 1536, log 1536 / log 1024 is about
        // 1.06, cast to 1, which selects K at index 0.
        final int exponent = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.US keeps the decimal point a dot. Long.MAX_VALUE gives exponent 6, which still
        // falls inside KMGTPE at its last letter, E.
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exponent), "KMGTPE".charAt(exponent - 1));
    }
}
