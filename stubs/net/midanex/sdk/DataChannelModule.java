// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-band messages of the current call. Sent messages are kept for the far side to read instead
 * of going anywhere; they are dropped when the next call is created.
 */
public final class DataChannelModule {

    private final Rtcc rtcc;
    /**
     * Copies of the sent messages, oldest first. Guarded by itself.
     */
    private final List<byte[]> sent = new ArrayList<>();

    DataChannelModule(final Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * Keeps a copy of data and returns true. Returns false, keeping nothing, when data is null or
     * the current call is not ACTIVE. May be called from any thread.
     */
    public boolean sendInBand(final byte[] data) {
        final Call call = rtcc.call().get();
        if (data == null || call == null || call.status() != Call.Status.ACTIVE) {
            return false;
        }
        synchronized (sent) {
            sent.add(data.clone());
        }
        return true;
    }

    /**
     * A snapshot of what was sent during the current call, oldest first.
     */
    public List<byte[]> sentInBand() {
        synchronized (sent) {
            return Collections.unmodifiableList(new ArrayList<>(sent));
        }
    }

    void clear() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
