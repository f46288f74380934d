/*
 * Body of AgentApi.updateToken: the constructor wraps the given push token so that it serializes
 * as {"uappToken":{"token":...}}. Both levels are final and set once.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

public class TokenUpdate {
    public static class Request {

        @SerializedName("uappToken")
        final Data data;

        public Request(String fcmToken) {
            this.data = new Data(fcmToken);
        }

        public static class Data {
            @SerializedName("token")
            final String token;

            public Data(String token) {
                this.token = token;
            }
        }

    }
}
