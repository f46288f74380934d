/*
 * Gson target for the signIn answer. Its fields are package-private and read by
 * LanmeZoSession.parse, which sits in the same package.
 */
package com.lanmezo.universal.internal.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of public/signIn:
 * {"session":{"token":"…","login":"…","displayname":"…","expiresIn":3600}}, expiresIn in seconds.
 * LanmeZoSession.parse reads it.
 */
public class SignIn {

    public static class Response {
        @SerializedName("session")
        Data data;

        static class Data {
            @SerializedName("token")
            String token;
            @SerializedName("login")
            String login;
            @SerializedName("displayname")
            String displayName;
            /**
             * This is primitive, so a missing expiresIn reads as 0 seconds.
             */
            @SerializedName("expiresIn")
            long expiresIn;
        }
    }
}
