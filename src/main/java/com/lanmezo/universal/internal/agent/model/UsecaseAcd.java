package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

import com.google.gson.a.c;

/**
 * Agent stores this as a string and reads it back, so renaming fields breaks existing entries.
 */
@Keep
public class UsecaseAcd {

    @c(a = "title")
    private final String title;
    @c(a = "hash")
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
