/*
 * Immutable title and hash read by Gson from the "title" and "hash" keys; Agent stores it under
 * "acd" and wraps it into an AcdUsecase.
 */
package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UsecaseAcd {

    @SerializedName("title")
    private final String title;
    @SerializedName("hash")
    private final String hash;

    public UsecaseAcd(String title, String hash) {
        this.title = title;
        this.hash = hash;
    }

    public String title() {
        return title;
    }

    public String hash() {
        return hash;
    }
}
