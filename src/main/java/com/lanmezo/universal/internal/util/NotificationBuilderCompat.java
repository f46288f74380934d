/*
 * Sends a notification's short info text to the builder field that the running Android version
 * actually displays.
 */
package com.lanmezo.universal.internal.util;

import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Notification builder settings that differ between Android versions.
 */
public final class NotificationBuilderCompat {

    private NotificationBuilderCompat() {
    }

    /**
     * The standard templates show no content info from Android N on, so the text goes to the sub
     * text there.
     */
    public static void setContentInfo(final NotificationCompat.Builder builder, final String info) {
        // Checked at run time, so one build serves both sides; below N the content info slot is
        // still shown and is used as before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(info);
        } else {
            builder.setContentInfo(info);
        }
    }
}
