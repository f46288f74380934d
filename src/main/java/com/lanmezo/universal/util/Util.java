/*
 * Stateless static helpers for the SDK level check, launch flags, the application icon and the
 * clipboard.
 */
package com.lanmezo.universal.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Static helpers that host apps may use too.
 */
public final class Util {

    private Util() {
    }

    public static boolean hasO() {
        // True from API level 26 on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * True when the activity was started again from the Recents screen.
     */
    public static boolean isLaunchedFromRecents(final Activity activity) {
        // Tests a single bit of the launching intent's flags; other flags set alongside it do not
        // affect the result.
        return (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * The host application's icon.
     */
    public static Drawable getUniversalDrawableIcon(final Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    /**
     * The host application's icon as a bitmap at its own size; a drawable without one (a plain
     * colour) gives a 1x1 bitmap.
     */
    public static Bitmap getApplicationBitmapIcon(final Context context) {
        final Drawable icon = getUniversalDrawableIcon(context);
        // A bitmap-backed icon is returned as is, with no copy, so callers share the drawable's
        // own bitmap.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables with no size of their own, and createBitmap rejects
        // zero or negative sizes, hence the floor of 1 pixel.
        final Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, icon.getIntrinsicWidth()),
                Math.max(1, icon.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Sets the icon's bounds to the whole bitmap so draw() fills it; this also changes the
        // bounds of the drawable that loadIcon returned.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Puts text on the clipboard as plain text.
     */
    public static void copyToClipboard(final Context context, final String text) {
        // The label is null; the clip holds only the text.
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

}
