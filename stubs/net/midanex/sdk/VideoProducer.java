// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * Sends the local video of a call. {@link VideoModule} calls onBind, then onStart once the call
 * is ACTIVE, then onStop (only after an onStart), then onUnbind.
 */
public interface VideoProducer {

    void onBind(Call call, Sink.Video sink);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();
}
