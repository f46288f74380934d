// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event;

/**
 * Base class of the engine's events and of the app's own bus events. It holds nothing.
 */
public class Event {

    public Event() {
    }
}
