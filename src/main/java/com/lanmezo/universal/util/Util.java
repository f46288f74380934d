package com.lanmezo.universal.util;

import android.os.Build;

/**
 * Static helpers that host apps may use too.
 */
public final class Util {

    private Util() {
    }

    public static boolean hasO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

}
