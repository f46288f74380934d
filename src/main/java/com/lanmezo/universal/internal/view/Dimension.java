/*
 * A mutable width and height pair: both fields are public, and set overwrites both at once, so
 * anyone holding the object sees the new size.
 */
package com.lanmezo.universal.internal.view;

/**
 * A width and a height in pixels that can be filled in after it is made, for example by a
 * decoder once it knows the source size.
 */
public class Dimension {

    public int width;
    public int height;

    public Dimension(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public void set(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
