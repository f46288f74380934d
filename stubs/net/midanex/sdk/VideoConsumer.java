// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * Something that shows a participant's video. The real engine renders into it; this stand-in
 * receives no video, so the interface asks for nothing.
 */
public interface VideoConsumer {
}
