/*
 * Request and response bodies for the mobile-invitations endpoints; both wrap their fields under
 * the "mobileInvitation" key, and the response carries only the invitation URL.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

public class MobileInvite {

    public static class Request {
        @SerializedName("mobileInvitation")
        public final Data data;

        public Request(Data data) {
            this.data = data;
        }

        public static class Data {
            @SerializedName("usecase")
            public final int usecaseId;
            @SerializedName("suffix")
            public final String suffix;
            /**
             * The Java names differ from the wire names: login is sent as "uid" and reference as
             * "displayname".
             */
            @SerializedName("uid")
            public final String login;
            @SerializedName("displayname")
            public final String reference;

            public Data(int usecaseId, String suffix, String login, String reference) {
                this.usecaseId = usecaseId;
                this.suffix = suffix;
                this.login = login;
                this.reference = reference;
            }
        }
    }

    public static class Response {

        @SerializedName("mobileInvitation")
        public final Data data;

        public Response(Data data) {
            this.data = data;
        }

        /**
         * Returns data.url; data is read without a null check, so the parsed reply must have held
         * a mobileInvitation object.
         */
        public String url() {
            return data.url;
        }

        public static class Data {
            @SerializedName("url")
            public final String url;

            public Data(String url) {
                this.url = url;
            }
        }

    }
}
