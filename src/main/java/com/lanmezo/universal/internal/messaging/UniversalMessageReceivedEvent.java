/*
 * Wraps one parsed incoming message in an Event. Messaging.receive() posts it after storing the
 * message, so subscribers can read it here or from the conversation list.
 */
package com.lanmezo.universal.internal.messaging;

import net.midanex.sdk.event.Event;

/**
 * Posted on the engine's bus when a chat message of the current call arrives.
 */
public class UniversalMessageReceivedEvent extends Event {
    private final Message.Incoming message;

    public UniversalMessageReceivedEvent(final Message.Incoming message) {
        this.message = message;
    }

    public Message.Incoming message() {
        return message;
    }

    @Override
    public String toString() {
        return "UniversalMessageReceivedEvent{message=" + message + '}';
    }
}
