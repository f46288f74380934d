// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import net.midanex.sdk.util.Logger;

/**
 * Video of a call: the local producer, bound to a {@link Sink.Video} that only counts frames.
 */
public final class VideoModule {

    /**
     * Capture sizes; high is the width and low the height.
     */
    public enum Profile {
        QVGA(320, 240),
        VGA(640, 480),
        WVGA(800, 480),
        HD_720(1280, 720);

        public final int high;
        public final int low;

        Profile(final int high, final int low) {
            this.high = high;
            this.low = low;
        }
    }

    public enum CameraSource {
        FRONT,
        REAR
    }

    private final Call call;
    private volatile VideoProducer producer;
    private Sink.Video sink;
    /**
     * True between the onStart and onStop this module called, so every onStop follows an onStart.
     */
    private boolean started;

    VideoModule(final Call call) {
        this.call = call;
    }

    /**
     * Null when no producer is bound.
     */
    public VideoProducer producer() {
        return producer;
    }

    /**
     * Releases the current producer, then binds this one and starts it if the call is ACTIVE
     * (otherwise when it becomes ACTIVE). Setting the bound producer again does nothing; null
     * only releases; on an ended call the producer is ignored.
     */
    public void producer(final VideoProducer producer) {
        if (producer == this.producer) {
            return;
        }
        releaseProducer();
        if (producer == null) {
            return;
        }
        if (call.status() == Call.Status.ENDED) {
            Logger.ENGINE.w("Video producer ignored: the call has ended");
            return;
        }
        this.producer = producer;
        sink = new Sink.Video();
        producer.onBind(call, sink);
        if (call.status() == Call.Status.ACTIVE) {
            startProducer();
        }
    }

    /**
     * onStop if started, then onUnbind. Does nothing without a producer.
     */
    public void releaseProducer() {
        final VideoProducer current = producer;
        if (current == null) {
            return;
        }
        // Cleared first, so a producer that calls back in here during its callbacks is not
        // released twice.
        producer = null;
        if (started) {
            started = false;
            current.onStop();
        }
        sink.close();
        sink = null;
        current.onUnbind();
    }

    /**
     * True while a producer is bound and reports itself started.
     */
    public boolean isSending() {
        final VideoProducer current = producer;
        return current != null && current.isStarted();
    }

    /**
     * The far side sends video for as long as the call is ACTIVE.
     */
    public boolean isReceiving() {
        return call.status() == Call.Status.ACTIVE;
    }

    /**
     * The bound producer's sink, null without one.
     */
    Sink.Video sink() {
        return sink;
    }

    void startProducer() {
        final VideoProducer current = producer;
        if (current != null && !started) {
            started = true;
            current.onStart();
        }
    }
}
