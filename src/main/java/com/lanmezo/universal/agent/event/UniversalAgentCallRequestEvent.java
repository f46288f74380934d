/*
 * Carries one agent-call-request push as a Message on the bus. UniversalAgent shows a notification
 * with it. The Message's Parcelable form lets the same data ride in the notification's intent to
 * UniversalAgentCallPendingActivity and back to UniversalAgent's accept or deny method.
 */
package com.lanmezo.universal.agent.event;

import android.os.Parcel;
import android.os.Parcelable;

import net.midanex.sdk.event.Event;

/**
 * Posted when an "agent_call_request" push arrives: another agent asks this one to join a call.
 * UniversalAgent rings the incoming-call notification for it.
 */
public class UniversalAgentCallRequestEvent extends Event {

    private final Message message;

    public UniversalAgentCallRequestEvent(final Message message) {
        this.message = message;
    }

    public Message message() {
        return message;
    }

    /**
     * The push content: its local receipt time and the join URL of the session. Parcelable
     * because it travels in the notification's intents.
     */
    public static class Message implements Parcelable {
        private final long timeMillis;
        private final String url;

        public Message(final long timeMillis, final String url) {
            this.timeMillis = timeMillis;
            this.url = url;
        }

        public String url() {
            return url;
        }

        @Override
        public int describeContents() {
            // No file descriptors are inside, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // The parcel holds the long first, then the String. createFromParcel reads them in the
            // same order, so both must change together or the fields are read from the wrong
            // positions.
            dest.writeLong(timeMillis);
            dest.writeString(url);
        }

        public static final Creator<Message> CREATOR = new Creator<Message>() {
            @Override
            public Message createFromParcel(final Parcel source) {
                // The arguments are evaluated left to right, which keeps the read order the same
                // as the write order.
                return new Message(source.readLong(), source.readString());
            }

            @Override
            public Message[] newArray(final int size) {
                return new Message[size];
            }
        };
    }
}
