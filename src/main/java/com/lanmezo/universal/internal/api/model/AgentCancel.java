/*
 * Gson body for the cancel call. Data's status is a fixed final field, so every Request serializes
 * to the same JSON and needs no arguments.
 */
package com.lanmezo.universal.internal.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * PUT external/agentRequests/{id} withdraws the session's agent request:
 * {"agentRequest": {"status": "canceled"}}.
 */
public final class AgentCancel {

    public static class Request {
        @SerializedName("agentRequest")
        final Data data = new Data();

        static class Data {
            @SerializedName("status")
            final String status = "canceled";
        }
    }
}
