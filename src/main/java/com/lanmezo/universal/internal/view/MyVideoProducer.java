/*
 * Adds pause state, capture size and the debug overlay to the engine's VideoProducer, so that
 * callers can handle either of the app's producers through one type.
 */
package com.lanmezo.universal.internal.view;

import net.midanex.sdk.VideoProducer;

/**
 * The app's video producers (camera view, USB camera): a producer that can be paused, keeping
 * the call's video running on a still picture, and that shows debug text.
 */
public interface MyVideoProducer extends VideoProducer {

    /**
     * The capture size, null while nothing is captured.
     */
    Size getPreviewSize();

    void resume();

    boolean isPaused();

    void pause();

    OnScreenDebug onScreenDebug();
}
