/*
 * Checks that LiveSightVideoProfileEvent reduces an engine video profile to one of two values:
 * WVGA and HD_720 both become VGA, and QVGA stays QVGA. The collapse helper wraps each profile in
 * a VideoProfileEvent whose first argument is null and reads back profile().
 */
package com.lanmezo.universal.internal.event;

import static org.junit.Assert.assertEquals;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.VideoProfileEvent;

import org.junit.Test;

public class LiveSightVideoProfileEventTest {

    private static VideoModule.Profile collapse(final VideoModule.Profile profile) {
        return new LiveSightVideoProfileEvent(new VideoProfileEvent(null, profile)).profile();
    }

    @Test
    public void profilesCollapseToVgaOrQvga() {
        assertEquals(VideoModule.Profile.VGA, collapse(VideoModule.Profile.WVGA));
        assertEquals(VideoModule.Profile.VGA, collapse(VideoModule.Profile.HD_720));
        assertEquals(VideoModule.Profile.QVGA, collapse(VideoModule.Profile.QVGA));
    }
}
