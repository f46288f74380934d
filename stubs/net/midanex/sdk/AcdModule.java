// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import org.json.JSONObject;

import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;

/**
 * The ACD (agent queue) request of the connected user. The request goes nowhere; the far side
 * moves it through the queue and makes it ready.
 */
public final class AcdModule {

    private final Rtcc rtcc;
    private volatile Request request;

    AcdModule(final Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * The latest request, cancelled or not. Null before the first request and after disconnect.
     */
    public Request get() {
        return request;
    }

    /**
     * Replaces any previous request with a new one, at index 0 of an empty queue, and posts an
     * AcdQueueEvent. Returns null when not connected. The message is kept as given, not copied.
     */
    public Request request(final JSONObject message) {
        if (rtcc.user() == null) {
            return null;
        }
        final Request created = new Request(message);
        request = created;
        rtcc.bus().post(new AcdQueueEvent(created));
        return created;
    }

    /**
     * Marks the current request cancelled and posts an AcdQueueEvent so its state is shown. Does
     * nothing without a request or when it is already cancelled.
     */
    public void cancel() {
        final Request current = request;
        if (current == null || current.cancelled) {
            return;
        }
        current.cancelled = true;
        rtcc.bus().post(new AcdQueueEvent(current));
    }

    boolean queue(final int index, final int length) {
        final Request current = request;
        if (current == null || current.cancelled) {
            return false;
        }
        current.index = index;
        current.length = length;
        rtcc.bus().post(new AcdQueueEvent(current));
        return true;
    }

    boolean ready() {
        final Request current = request;
        if (current == null || current.cancelled || current.ready) {
            return false;
        }
        current.ready = true;
        rtcc.bus().post(new AcdReadyEvent(current));
        return true;
    }

    void clear() {
        request = null;
    }

    public static final class Request {
        private final JSONObject message;
        private volatile boolean cancelled;
        private volatile boolean ready;
        private volatile int index;
        private volatile int length;

        Request(final JSONObject message) {
            this.message = message;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isReady() {
            return ready;
        }

        /**
         * Position in the queue as last reported by the far side.
         */
        public int index() {
            return index;
        }

        /**
         * Queue length as last reported by the far side.
         */
        public int length() {
            return length;
        }

        public JSONObject message() {
            return message;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "cancelled=" + cancelled +
                    ", ready=" + ready +
                    ", index=" + index +
                    ", length=" + length +
                    '}';
        }
    }
}
