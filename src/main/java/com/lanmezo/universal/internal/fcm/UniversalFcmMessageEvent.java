package com.lanmezo.universal.internal.fcm;

import com.google.firebase.messaging.d;

import net.midanex.sdk.event.Event;

/**
 * Wraps the received push message for bus subscribers; posted after keyed handling completes.
 */
public class UniversalFcmMessageEvent extends Event {

    private final d remoteMessage;

    public UniversalFcmMessageEvent(d remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    public d remoteMessage() {
        return remoteMessage;
    }
}
