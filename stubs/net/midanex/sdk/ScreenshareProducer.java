// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * Sends a shared screen or image. {@link ScreenshareModule} calls onBind, then onStart once the
 * call is ACTIVE, then onStop (only after an onStart), then onUnbind.
 */
public interface ScreenshareProducer {

    void onBind(Call call, Sink.Screenshare sink);

    void onStart();

    boolean isStarted();

    void onStop();

    void onUnbind();
}
