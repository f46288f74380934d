/*
 * Immutable id and hash for the agent-to-agent usecase; Agent stores it as JSON under "a2a" and
 * turns it into an AgentUsecase.
 */
package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class UsecaseAgent {

    @SerializedName("id")
    private final int id;
    @SerializedName("hash")
    private final String hash;

    public UsecaseAgent(int id, String hash) {
        this.id = id;
        this.hash = hash;
    }

    public int id() {
        return id;
    }

    public String hash() {
        return hash;
    }
}
