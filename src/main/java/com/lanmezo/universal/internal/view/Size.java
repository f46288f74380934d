/*
 * An immutable pair of ints whose toString gives the WxH form, for example 640x480, as printed by
 * the debug overlay.
 */
package com.lanmezo.universal.internal.view;

/**
 * A width and a height in pixels.
 */
public final class Size {

    public final int width;
    public final int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
