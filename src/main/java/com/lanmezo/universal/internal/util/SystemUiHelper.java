/*
 * Reads the system UI visibility flags of an activity's decor view to tell whether the layout
 * extends under the system bars.
 */
package com.lanmezo.universal.internal.util;

import android.app.Activity;
import android.view.View;

/**
 * Tells how an activity's content meets the system bars.
 */
public final class SystemUiHelper {

    /**
     * Kept for the helper's lifetime; the flags are read afresh on every call, so later changes to
     * them are seen.
     */
    private final Activity activity;

    public SystemUiHelper(final Activity activity) {
        this.activity = activity;
    }

    /**
     * True when the content is laid out under the status and navigation bars, so floating views
     * have to keep clear of them.
     */
    public boolean isLayoutBehindSystemBars() {
        final int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Either flag alone is enough to return true.
        return (flags & (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)) != 0;
    }
}
