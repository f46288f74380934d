// Stand-in for the USB camera library: no device, no media, no network.
package com.lanmezo.uvc;

import java.nio.ByteBuffer;

/**
 * Gets the preview frames of a {@link Camera}.
 */
public interface FrameCallback {

    void onFrame(ByteBuffer frame);
}
