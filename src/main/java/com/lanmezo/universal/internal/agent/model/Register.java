/*
 * Shapes the registration exchange: the request nests token, pin and a push-notification block
 * under "register", and the response returns a login and password of the same kind that
 * AgentApi.signIn takes as form fields. The toString methods print every field at each level,
 * nested objects included.
 */
package com.lanmezo.universal.internal.agent.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class Register {

    public static class Request {
        @SerializedName("register")
        Data data;

        /**
         * fcmToken is not kept on Data directly; it is wrapped into the nested Notification sent
         * under "notification".
         */
        public Request(String token, String pin, String fcmToken) {
            data = new Data(token, pin, fcmToken);
        }

        @Override
        public String toString() {
            return "Request{" +
                    "data=" + data +
                    '}';
        }

        public static class Data {
            @SerializedName("token")
            String token;
            @SerializedName("pin")
            String pin;
            @SerializedName("notification")
            Notification notification;

            Data(String token, String pin, String fcmToken) {
                this.token = token;
                this.pin = pin;
                this.notification = new Notification(fcmToken);
            }

            @Override
            public String toString() {
                return "Data{" +
                        "token='" + token + '\'' +
                        ", pin='" + pin + '\'' +
                        ", notification=" + notification +
                        '}';
            }

            /**
             * Serialized as {"os":"android","version":...,"token":fcm}; os and version come from
             * field initializers, not from the constructor.
             */
            public static class Notification {
                @SerializedName("os")
                final String os = "android";
                @SerializedName("version")
                final String version = String.valueOf(Build.VERSION.SDK_INT);
                @SerializedName("token")
                final String fcm;

                public Notification(String fcm) {
                    this.fcm = fcm;
                }

                @Override
                public String toString() {
                    return "Notification{" +
                            "os='" + os + '\'' +
                            ", version='" + version + '\'' +
                            ", fcm='" + fcm + '\'' +
                            '}';
                }
            }
        }
    }

    /**
     * Fields are public and mutable; Gson fills them from the "login" and "password" keys of the
     * reply.
     */
    public static class Response {
        @SerializedName("login")
        public String login;
        @SerializedName("password")
        public String password;

        public Response(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "login='" + login + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }
    }
}
