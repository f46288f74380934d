/*
 * Reads the platform's status bar and navigation bar heights once, at construction, into fields
 * visible only within this package.
 */
package com.lanmezo.universal.internal.view;

import android.content.res.Resources;

/**
 * The heights of the status bar and the navigation bar, 0 where the system names none.
 */
public final class SystemBarConfig {

    final int statusBarHeight;
    final int navigationBarHeight;

    public SystemBarConfig(final Resources resources) {
        statusBarHeight = dimension(resources, "status_bar_height");
        navigationBarHeight = dimension(resources, "navigation_bar_height");
    }

    private static int dimension(final Resources resources, final String name) {
        final int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform defines no such dimension. In that case 0 is
        // used as the height instead of looking up an invalid id.
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
