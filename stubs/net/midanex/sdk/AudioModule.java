// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

/**
 * Microphone and audio route of a call. Both are plain state: nothing is recorded or played.
 */
public final class AudioModule {

    public enum AudioRoute {
        HEADSET,
        SPEAKER,
        EARPIECE
    }

    private volatile boolean recorderMuted;
    private volatile AudioRoute route = AudioRoute.SPEAKER;

    AudioModule() {
    }

    public boolean isRecorderMuted() {
        return recorderMuted;
    }

    public void mute(final boolean muted) {
        this.recorderMuted = muted;
    }

    /**
     * SPEAKER until changed.
     */
    public AudioRoute route() {
        return route;
    }

    public void route(final AudioRoute route) {
        if (route == null) {
            throw new NullPointerException("route");
        }
        this.route = route;
    }
}
