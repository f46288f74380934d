package com.lanmezo.universal.internal.view;

import android.view.View;
import android.view.WindowManager;

import com.lanmezo.universal.util.Trace;

/**
 * View helpers that log instead of throwing.
 */
public final class ViewUtils {
    private static final String TAG = "ViewUtils: ";

    private ViewUtils() {
    }

    /**
     * Removes a window's view; a view that is not attached is only logged. immediate removes it
     * at once, so the same view can be added again right after.
     */
    public static void removeViewSilently(final WindowManager windowManager, final View view, final boolean immediate) {
        try {
            if (immediate) {
                windowManager.removeViewImmediate(view);
            } else {
                windowManager.removeView(view);
            }
        } catch (IllegalArgumentException e) {
            Trace.d(TAG + "removeViewSilently() " + e);
        }
    }

    /**
     * Adds a view as a window; a view already added, or a window the system refuses (for example
     * without overlay permission), is only logged.
     */
    public static void addViewSilently(final WindowManager windowManager, final View view, final WindowManager.LayoutParams params) {
        try {
            windowManager.addView(view, params);
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            Trace.d(TAG + "addViewSilently() " + e);
        }
    }

    /**
     * A factor as a whole percent, for example 1.5 gives 150; the fraction of a percent is dropped.
     */
    public static int floatPercentToIntPercent(final float value) {
        return (int) (value * 100);
    }

    /**
     * Names a view in logs, e.g. "MyScreenshareProducerWebView@1b6d3586", so two instances can be
     * told apart.
     */
    public static String whoami(final View view) {
        return view.getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(view));
    }
}
