package com.lanmezo.universal.internal.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Layout helpers.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * dp in pixels for the resources' density, for example 14 gives 28 at density 2.0.
     */
    public static float dp2px(final int dp, final Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
