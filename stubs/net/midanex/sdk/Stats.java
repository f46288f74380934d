// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * Engine statistics, reduced to the platform name that gets reported.
 */
public final class Stats {

    Stats() {
    }

    /**
     * A fixed name, so reports made during runs show that no real platform was involved.
     */
    public String realTimePlatformName() {
        return "Stand-in";
    }
}
