package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

import com.google.gson.a.c;

/**
 * Persisted by Agent. Only the id is kept.
 */
@Keep
public class UsecaseGuest {

    @c(a = "id")
    private final int id;

    public UsecaseGuest(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
