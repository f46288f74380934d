package com.lanmezo.universal.internal.agent.model;

import com.google.gson.a.c;

/**
 * Wraps the token as {"uappToken": {"token": ...}}.
 */
public class TokenUpdate {
    public static class Request {

        @c(a = "uappToken")
        final Data data;

        public Request(String fcmToken) {
            this.data = new Data(fcmToken);
        }

        public static class Data {
            @c(a = "token")
            final String token;

            public Data(String token) {
                this.token = token;
            }
        }

    }
}
