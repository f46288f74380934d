package com.lanmezo.universal.internal.agent.model;

import android.os.Build;

import com.google.gson.a.c;

public class Register {

    public static class Request {
        @c(a = "register")
        Data data;

        /**
         * fcmToken ends up under "notification" as "token", next to the registration token and
         * pin.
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
            @c(a = "token")
            String token;
            @c(a = "pin")
            String pin;
            @c(a = "notification")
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

            public static class Notification {
                @c(a = "os")
                final String os = "android";
                /**
                 * Read when the Notification is built, so it is the running device's API level as
                 * a string, e.g. "26".
                 */
                @c(a = "version")
                final String version = String.valueOf(Build.VERSION.SDK_INT);
                @c(a = "token")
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
     * The login and password are the credentials issued by the register call.
     */
    public static class Response {
        @c(a = "login")
        public String login;
        @c(a = "password")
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
