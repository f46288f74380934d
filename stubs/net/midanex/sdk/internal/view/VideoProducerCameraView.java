// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/**
 * Base view of the app's camera producer. It shows nothing: there is no camera here.
 */
public class VideoProducerCameraView extends View {

    /**
     * Camera state changes, called on the main thread.
     */
    public interface OnCameraCallback {
        void onCameraStart();

        void onCameraStop();

        void onCameraResume();

        void onCameraPause();

        /**
         * A snapshot was saved to file.
         */
        void onCameraSnapshot(File file);
    }

    public VideoProducerCameraView(final Context context) {
        super(context);
    }

    public VideoProducerCameraView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoProducerCameraView(final Context context, final AttributeSet attrs,
                                   final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
