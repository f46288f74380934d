/*
 * Holds only the numeric id of the agent-to-guest usecase, which Agent stores under "a2g".
 */
package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UsecaseGuest {

    @SerializedName("id")
    private final int id;

    public UsecaseGuest(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
