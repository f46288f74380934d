/*
 * Defines the event posted when the remote side points at a spot on the shared screen. A
 * LocationEvent only carries the two coordinates, fixed when it is built and read back through x()
 * and y().
 */
package com.lanmezo.universal.internal.ui;

import net.midanex.sdk.event.Event;

/**
 * The call screen's overlay. For now it only names the event its overlays post.
 */
public class CallOverlay {

    /**
     * Posted on the bus when the remote side points at a location on the shared screen; x and y
     * are fractions of the shared area.
     */
    public static class LocationEvent extends Event {

        private final float x;
        private final float y;

        /**
         * No range check is made, so values outside 0 to 1 are kept as given.
         */
        public LocationEvent(final float x, final float y) {
            this.x = x;
            this.y = y;
        }

        public float x() {
            return x;
        }

        public float y() {
            return y;
        }
    }
}
