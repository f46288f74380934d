// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.util.Input;

/**
 * The engine, one per process. Connecting makes a {@link User} locally; calls, ACD requests and
 * in-band messages go nowhere, and {@link #farSide()} plays the other end.
 * <p>State changes (connect, call creation, hangup, the far side) are meant to be made on the
 * main thread. Reads and {@link DataChannelModule#sendInBand(byte[])} may come from any thread.
 */
public final class Rtcc {

    private static Rtcc instance;

    private final EventBus bus = new EventBus();
    private final CallModule call = new CallModule(this);
    private final AcdModule acd = new AcdModule(this);
    private final DataChannelModule dataChannel = new DataChannelModule(this);
    private final Stats stats = new Stats();
    private final FarSide farSide = new FarSide(this);

    private volatile User user;

    private Rtcc() {
    }

    public static synchronized Rtcc instance() {
        if (instance == null) {
            instance = new Rtcc();
        }
        return instance;
    }

    public EventBus bus() {
        return bus;
    }

    /**
     * Null until connected, and again after disconnect.
     */
    public User user() {
        return user;
    }

    public CallModule call() {
        return call;
    }

    public AcdModule acd() {
        return acd;
    }

    public DataChannelModule dataChannel() {
        return dataChannel;
    }

    public Stats stats() {
        return stats;
    }

    public FarSide farSide() {
        return farSide;
    }

    /**
     * Makes the user and posts ConnectionEvent CONNECTED. Connecting while connected disconnects
     * first, with everything {@link #disconnect()} does.
     *
     * @throws IllegalArgumentException when uid is not a valid {@link Input#UID}
     */
    public void connect(final String uid, final String displayName) {
        if (!Input.UID.isValid(uid)) {
            throw new IllegalArgumentException(
                    String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
        }
        if (user != null) {
            disconnect();
        }
        user = new User(uid, displayName);
        bus.post(new ConnectionEvent(ConnectionEvent.Status.CONNECTED));
    }

    /**
     * Ends a live call (reason DISCONNECTED), drops any ACD request, clears the user and posts
     * ConnectionEvent DISCONNECTED. Does nothing when not connected.
     */
    public void disconnect() {
        if (user == null) {
            return;
        }
        final Call current = call.get();
        if (current != null) {
            current.end(Call.EndReason.DISCONNECTED);
        }
        acd.clear();
        user = null;
        bus.post(new ConnectionEvent(ConnectionEvent.Status.DISCONNECTED));
    }
}
