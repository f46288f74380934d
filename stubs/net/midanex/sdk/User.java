// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

/**
 * The connected user, made by {@link Rtcc#connect(String, String)}.
 */
public final class User {

    /**
     * Registration outcome, carried by event.presence.RegistrationEvent.
     */
    public enum Status {
        UNREGISTERED,
        REGISTERED,
        ALREADY_REGISTERED
    }

    private final String uid;
    private final String displayName;
    private final String ip;

    User(final String uid, final String displayName) {
        this.uid = uid;
        this.displayName = displayName;
        // Read once at connection time: a wlan address, else a mobile one, else 127.0.0.1.
        this.ip = Utils.getLocalIp(Logger.ENGINE);
    }

    public String uid() {
        return uid;
    }

    /**
     * Stored as given to connect, so it may be null.
     */
    public String displayName() {
        return displayName;
    }

    public String ip() {
        return ip;
    }

    @Override
    public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", displayName='" + displayName + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
