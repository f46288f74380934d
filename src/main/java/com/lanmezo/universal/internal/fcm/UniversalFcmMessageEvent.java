/*
 * Carries a received FCM RemoteMessage on the SDK event bus after the listener service has run
 * every matching FcmMessage action.
 */
package com.lanmezo.universal.internal.fcm;

import com.google.firebase.messaging.RemoteMessage;

import net.midanex.sdk.event.Event;

public class UniversalFcmMessageEvent extends Event {

    private final RemoteMessage remoteMessage;

    public UniversalFcmMessageEvent(RemoteMessage remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    public RemoteMessage remoteMessage() {
        return remoteMessage;
    }
}
