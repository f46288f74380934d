// Stand-in for the USB camera library: no device, no media, no network.
package com.lanmezo.uvc;

/**
 * A preview size in pixels.
 */
public final class Size {

    public int width;
    public int height;

    public Size(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
