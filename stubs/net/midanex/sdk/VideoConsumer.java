// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * Something that shows a participant's video. The real engine renders into it; this stand-in
 * renders nothing, and only tells the consumer when the video reaches it.
 */
public interface VideoConsumer {

    /**
     * The bound participant's video reaches this consumer; called on the main thread. Every
     * participant of this stand-in sends video, so each binding is followed by this call.
     */
    default void onVideoStart() {
    }
}
