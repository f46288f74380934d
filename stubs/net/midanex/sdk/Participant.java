// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * One party of a call. The callee is always participants()[0]; others join through
 * {@link FarSide#addParticipant(String)} and leave through {@link FarSide#removeParticipant}.
 */
public final class Participant {

    private final String uid;
    private volatile VideoConsumer videoConsumer;

    Participant(final String uid) {
        this.uid = uid;
    }

    public String uid() {
        return uid;
    }

    /**
     * Null until a consumer is set, and again once the call has ended.
     */
    public VideoConsumer videoConsumer() {
        return videoConsumer;
    }

    /**
     * Binds the consumer, which then gets onVideoStart on the main thread unless another one is
     * bound first.
     */
    public void videoConsumer(final VideoConsumer videoConsumer) {
        this.videoConsumer = videoConsumer;
        if (videoConsumer == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Participant.this.videoConsumer == videoConsumer) {
                    videoConsumer.onVideoStart();
                }
            }
        });
    }

    @Override
    public String toString() {
        return "Participant{" +
                "uid='" + uid + '\'' +
                '}';
    }
}
