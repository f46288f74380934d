package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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

    /**
     * Asks for the soft keyboard on view, which should have the focus.
     */
    public static void showSoftKeyboard(final View view) {
        final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
