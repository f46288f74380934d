/*
 * Wraps a call's VideoProfileEvent as a CallEvent whose profile is collapsed to one of two levels,
 * VGA or QVGA.
 */
package com.lanmezo.universal.internal.event;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.CallEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;

public class LiveSightVideoProfileEvent extends CallEvent {

    private final VideoModule.Profile profile;

    public LiveSightVideoProfileEvent(VideoProfileEvent event) {
        super(event.call());
        // VGA, WVGA and HD_720 all become VGA, while QVGA and any other value fall to QVGA, so an
        // HD_720 event reports VGA.
        switch (event.profile()) {
            case VGA:
            case WVGA:
            case HD_720:
                this.profile = VideoModule.Profile.VGA;
                break;
            case QVGA:
            default:
                this.profile = VideoModule.Profile.QVGA;
                break;
        }
    }

    public VideoModule.Profile profile() {
        return profile;
    }

    @Override
    public String toString() {
        return "LiveSightVideoProfileEvent{" +
                "profile=" + profile +
                '}';
    }
}
