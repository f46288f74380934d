/*
 * Models the JSON body of an outbound notification: Request wraps a Data object under
 * "notification", which holds the hash, mode, case id, URL parameters and an array of messages.
 * Each message subclass fixes its media string, "notification" or "sms", and carries only a
 * recipient. Response has no fields, so any reply body maps to an empty object.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

public class ExternalNotification {

    public static class Request {

        @SerializedName("notification")
        Data data;

        public static abstract class Message {
            /**
             * Starts at 0 and no constructor here changes it, so it is serialized as 0 unless
             * assigned directly.
             */
            @SerializedName("id")
            int id = 0;
            @SerializedName("media")
            String media;
            @SerializedName("to")
            String to;

            public Message(String media, String to) {
                this.media = media;
                this.to = to;
            }
        }

        public static class NotificationMessage extends Message {

            public NotificationMessage(String to) {
                super("notification", to);
            }
        }

        public static class SmsMessage extends Message {

            public SmsMessage(String to) {
                super("sms", to);
            }
        }

        public static class Data {
            /**
             * Like Message.id, this stays 0 unless some code in the package assigns it.
             */
            @SerializedName("id")
            int id = 0;
            @SerializedName("hash")
            String hash;
            @SerializedName("mode")
            String mode;
            @SerializedName("case_id")
            String caseId;
            @SerializedName("url_parameters")
            Parameters parameters;
            @SerializedName("messages")
            Message[] messages;

            public Data(String hash, String mode, String caseId, Parameters parameters, Message[] messages) {
                this.hash = hash;
                this.mode = mode;
                this.caseId = caseId;
                this.parameters = parameters;
                this.messages = messages;
            }
        }

        public static class Parameters {
            /**
             * Initialized to "host"; the constructor only sets calleeid.
             */
            @SerializedName("role")
            String role = "host";
            @SerializedName("calleeid")
            String calleeid;

            /**
             * Builds calleeid as "_" + uid + "_" + suffix, e.g. uid "abc" and suffix "7" give "_abc_7".
             */
            public Parameters(String uid, String suffix) {
                this.calleeid = "_" + uid + "_" + suffix;
            }
        }

        /**
         * Builds the nested Data itself, so the caller passes the fields flat.
         */
        public Request(String hash, String mode, String caseId, Parameters parameters, Message[] messages) {
            this.data = new Data(hash, mode, caseId, parameters, messages);
        }

    }

    public static class Response {

    }
}
