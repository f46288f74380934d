/*
 * Small stateless helpers for views: converting density pixels to pixels, asking for the soft
 * keyboard and making thumbnails from image files.
 */
package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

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
        // The result is not rounded; callers that need whole pixels must round or cast it.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Asks for the soft keyboard on view, which should have the focus.
     */
    public static void showSoftKeyboard(final View view) {
        final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a hint, so the system may decline to show the keyboard, for
        // example when the view lacks the focus.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The picture in image scaled and cropped to width x height, or null when it does not decode.
     */
    public static Bitmap extractThumbnail(final File image, final int width, final int height) {
        // Decodes the whole image at full size before scaling, so memory use grows with the
        // picture's pixel count.
        final Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full-size bitmap, which nothing
        // uses after this.
        return bitmap != null ? ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT) : null;
    }
}
