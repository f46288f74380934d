/*
 * Models the user notifications exchange. Request wraps a Data under "notification" that carries
 * mode, usecase id, URL parameters and an array of messages, and Response mirrors the server reply
 * with a status, error and callback per message. Message.create picks the subclass from a media
 * type string. SmsMessage.create then chooses between an international number and a local one
 * tagged with a country code from the SIM or the default locale. Subclass fields such as role or
 * country_code reach the JSON because Gson writes objects by their runtime class.
 */
package com.lanmezo.universal.internal.agent.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.util.Trace;

import java.util.Locale;

public class UserNotification {

    /**
     * Reply model with package-private fields and no accessors, so only code in this package can
     * read them.
     */
    public static class Response {
        @SerializedName("notification")
        Data data;

        public static class Data {
            @SerializedName("id")
            long id;
            @SerializedName("mode")
            String mode;
            @SerializedName("messages")
            Message[] messages;

            public static class Message {
                @SerializedName("from")
                String from;
                @SerializedName("to")
                String to;
                @SerializedName("media")
                String media;
                @SerializedName("body")
                String body;
                @SerializedName("status")
                String status;
                @SerializedName("error")
                String error;
                @SerializedName("callback")
                String callback;
                @SerializedName("id")
                long id;
            }
        }
    }

    public static class Request {
        @SerializedName("notification")
        Data data;

        public Request(Data data) {
            this.data = data;
        }

        /**
         * Has no fields of its own; urlParameters is typed with it so that either subclass can be
         * sent.
         */
        public static abstract class Parameters {

            /**
             * role is set to "guest" by its initializer; the constructor fills suffix, uid and
             * reference, and reference is sent as "displayname".
             */
            public static class InviteGuest extends Parameters {
                @SerializedName("role")
                String role = "guest";
                @SerializedName("suffix")
                String suffix;
                @SerializedName("uid")
                String uid;
                @SerializedName("displayname")
                String reference;

                public InviteGuest(String suffix, String uid, String reference) {
                    this.suffix = suffix;
                    this.uid = uid;
                    this.reference = reference;
                }
            }

            /**
             * role is also initialized to "guest"; the only other field is the calleeid passed in.
             */
            public static class NotifyAgent extends Parameters {
                @SerializedName("role")
                String role = "guest";
                @SerializedName("calleeid")
                String calleeid;

                public NotifyAgent(String calleeid) {
                    this.calleeid = calleeid;
                }
            }
        }

        public static abstract class Message {
            @SerializedName("media")
            String media;
            @SerializedName("to")
            String to;

            public Message(String media, String to) {
                this.media = media;
                this.to = to;
            }

            /**
             * Returns null for "url" and for any type not listed, so an array built from its
             * results can hold nulls. A null mediaType throws NullPointerException, because a
             * switch on a String calls hashCode on it.
             */
            public static Message create(Context ctx, String mediaType, String to) {
                Message msg = null;
                switch (mediaType) {
                    case "email":
                        msg = new EmailMessage(to);
                        break;
                    case "url":
                        // not supported
                        break;
                    case "sms":
                        msg = SmsMessage.create(ctx, to);
                        break;
                    case "notification":
                        msg = new NotificationMessage(to);
                        break;
                }
                return msg;
            }

        }

        public static class EmailMessage extends Message {

            public EmailMessage(String to) {
                super("email", to);
            }
        }

        public static abstract class SmsMessage extends Message {

            public SmsMessage(String to) {
                super("sms", to);
            }

            /**
             * A number starting with "+" or "00" is sent unchanged; any other number is treated as
             * local. For example, "0123456" with a ready SIM from France becomes a LocalSmsMessage
             * with country_code "fr".
             */
            public static SmsMessage create(Context ctx, String to) {
                SmsMessage msg;
                if (to.startsWith("+") || to.startsWith("00")) {
                    msg = new InternationalSmsMessage(to);
                } else {
                    final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    final String cc;
                    // The SIM country is used only when the SIM state is READY. Otherwise the
                    // default locale's country is used, which is an empty string when the locale
                    // has no country.
                    if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                        // getSimCountryIso gives an ISO country code, lowercased here so it
                        // matches the locale branch.
                        cc = tm.getSimCountryIso().toLowerCase(Locale.getDefault());
                        Trace.i("Using country code from SIM: " + cc);
                    } else {
                        final Locale defaultLocale = Locale.getDefault();
                        cc = defaultLocale.getCountry().toLowerCase(defaultLocale);
                        Trace.i("Using country code from default locale: " + cc);
                    }

                    msg = new LocalSmsMessage(to, cc);
                }
                return msg;
            }

            public static class LocalSmsMessage extends SmsMessage {
                @SerializedName("country_code")
                String countryCode;

                public LocalSmsMessage(String to, String cc) {
                    super(to);
                    this.countryCode = cc;
                }
            }

            /**
             * Adds no field, so its JSON holds only media and to.
             */
            public static class InternationalSmsMessage extends SmsMessage {

                public InternationalSmsMessage(String to) {
                    super(to);
                }
            }
        }

        public static class NotificationMessage extends Message {

            public NotificationMessage(String to) {
                super("notification", to);
            }
        }

        /**
         * Serialized as mode, usecase, url_parameters and messages; all four are final and set
         * only by the constructor.
         */
        public static class Data {
            @SerializedName("mode")
            final String mode;
            @SerializedName("usecase")
            final int usecase;
            @SerializedName("url_parameters")
            final Parameters urlParameters;
            @SerializedName("messages")
            final Message[] messages;

            public Data(String mode, int usecase, Parameters params, Message[] messages) {
                this.mode = mode;
                this.usecase = usecase;
                this.urlParameters = params;
                this.messages = messages;
            }
        }
    }

}
