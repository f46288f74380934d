// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.util.Logger;

/**
 * Screenshare of a call: the local producer, bound to a {@link Sink.Screenshare} that only counts
 * frames, the receiver of the far side's pointer events, and whether the far side shares its
 * screen.
 */
public final class ScreenshareModule {

    /**
     * Size caps for a shared screen; high is the width and low the height.
     */
    public enum Profile {
        VGA(640, 480),
        HD_720(1280, 720),
        HD_1080(1920, 1080);

        public final int high;
        public final int low;

        Profile(final int high, final int low) {
            this.high = high;
            this.low = low;
        }
    }

    /**
     * Gets the far side's pointer events: x and y are fractions of the shared area, action tells
     * the kind of event. This stand-in's far side sends them through {@link FarSide#pointer}.
     */
    public interface PointerReceiver {
        void onPointer(float x, float y, int action);
    }

    private final Call call;
    private volatile ScreenshareProducer producer;
    private Sink.Screenshare sink;
    /**
     * True between the onStart and onStop this module called, so every onStop follows an onStart.
     */
    private boolean started;
    private volatile PointerReceiver pointerReceiver;
    private volatile boolean receiving;

    ScreenshareModule(final Call call) {
        this.call = call;
    }

    /**
     * Null when no producer is bound.
     */
    public ScreenshareProducer producer() {
        return producer;
    }

    /**
     * Releases the current producer (onStop if started, then onUnbind), then binds this one and
     * starts it if the call is ACTIVE (otherwise when it becomes ACTIVE). Setting the bound
     * producer again does nothing; null only releases; on an ended call the producer is ignored.
     */
    public void producer(final ScreenshareProducer producer) {
        if (producer == this.producer) {
            return;
        }
        release();
        if (producer == null) {
            return;
        }
        if (call.status() == Call.Status.ENDED) {
            Logger.ENGINE.w("Screenshare producer ignored: the call has ended");
            return;
        }
        this.producer = producer;
        sink = new Sink.Screenshare();
        producer.onBind(call, sink);
        if (call.status() == Call.Status.ACTIVE) {
            startProducer();
        }
    }

    /**
     * Starts the bound producer again after stop(). Does nothing without a producer or unless the
     * call is ACTIVE.
     */
    public void start() {
        if (call.status() == Call.Status.ACTIVE) {
            startProducer();
        }
    }

    /**
     * Stops the producer but keeps it bound.
     */
    public void stop() {
        final ScreenshareProducer current = producer;
        if (current != null && started) {
            started = false;
            current.onStop();
        }
    }

    /**
     * True while a producer is bound and reports itself started.
     */
    public boolean isSending() {
        final ScreenshareProducer current = producer;
        return current != null && current.isStarted();
    }

    /**
     * True while the far side shares its screen with the ACTIVE call.
     */
    public boolean isReceiving() {
        return receiving && call.status() == Call.Status.ACTIVE;
    }

    /**
     * The far side starts or stops sharing its screen; a change posts a ScreenshareEvent.
     */
    boolean receive(final boolean receiving) {
        if (this.receiving == receiving) {
            return false;
        }
        this.receiving = receiving;
        call.rtcc.bus().post(new ScreenshareEvent(call));
        return true;
    }

    public void pointerReceiver(final PointerReceiver pointerReceiver) {
        this.pointerReceiver = pointerReceiver;
    }

    public void releasePointerReceiver() {
        this.pointerReceiver = null;
    }

    /**
     * The bound producer's sink, null without one.
     */
    Sink.Screenshare sink() {
        return sink;
    }

    /**
     * False when no receiver is set.
     */
    boolean deliverPointer(final float x, final float y, final int action) {
        final PointerReceiver receiver = pointerReceiver;
        if (receiver == null) {
            return false;
        }
        receiver.onPointer(x, y, action);
        return true;
    }

    void startProducer() {
        final ScreenshareProducer current = producer;
        if (current != null && !started) {
            started = true;
            current.onStart();
        }
    }

    private void release() {
        final ScreenshareProducer current = producer;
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
}
