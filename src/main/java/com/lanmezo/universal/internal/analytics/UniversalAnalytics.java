/*
 * Exposes only a constructor that takes a Context and has an empty body, so creating one has no
 * effect.
 */
package com.lanmezo.universal.internal.analytics;

import android.annotation.SuppressLint;
import android.content.Context;

public class UniversalAnalytics {

    @SuppressLint("MissingPermission")
    public UniversalAnalytics(Context context){}

}
