// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

/**
 * The call's video profile was set. The profile may be null.
 */
public final class VideoProfileEvent extends CallEvent {
    private final VideoModule.Profile profile;

    public VideoProfileEvent(final Call call, final VideoModule.Profile profile) {
        super(call);
        this.profile = profile;
    }

    public VideoModule.Profile profile() {
        return profile;
    }

    @Override
    public String toString() {
        return "VideoProfileEvent{" +
                "profile=" + profile +
                ", call=" + call() +
                '}';
    }
}
