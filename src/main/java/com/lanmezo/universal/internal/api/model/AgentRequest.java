/*
 * Gson shapes for the agent request call. Request flattens a Configuration into the fields the
 * server expects, and Response turns the answer back into the public model AgentRequest. The
 * nested Status enum maps the server's lowercase strings onto the model's Status constants by
 * constant name, so both enums must keep matching names.
 */
package com.lanmezo.universal.internal.api.model;

import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.model.Configuration;

/**
 * POST external/agentRequests asks for an agent for the session:
 * {"agentRequest": {"usecase", "product", "sixDigits", "caseAttendee", "displayname"}}; the answer
 * says how the wait looks: {"agentRequest": {"id", "status", "estimatedTime"}}, with status one of
 * attendee_request, waiting_time, service_closed, service_unavailable, agent_unavailable and the
 * estimated time in seconds.
 */
public final class AgentRequest {

    public static class Request {
        @SerializedName("agentRequest")
        final Data data;

        public Request(final Configuration configuration) {
            this.data = new Data(configuration);
        }

        static class Data {
            @SerializedName("usecase")
            final Integer usecase;
            @SerializedName("product")
            final Integer product;
            @SerializedName("sixDigits")
            final String sixDigits;
            @SerializedName("caseAttendee")
            final String caseAttendee;
            @SerializedName("displayname")
            final String displayName;

            Data(final Configuration configuration) {
                final Reference.Usecase usecase = configuration.usecase();
                final Reference.Product product = configuration.product();
                // Integer rather than int lets a configuration without a use case or product send
                // null, and Gson leaves null fields out of the JSON by default.
                this.usecase = usecase != null ? usecase.id : null;
                this.product = product != null ? product.id : null;
                this.sixDigits = configuration.pin();
                this.caseAttendee = configuration.caseId();
                this.displayName = configuration.displayName();
            }
        }
    }

    public static class Response {
        @SerializedName("agentRequest")
        Data data;

        /**
         * An unknown status gives a request with a null status.
         */
        public com.lanmezo.universal.model.AgentRequest toAgentRequest() {
            return new com.lanmezo.universal.model.AgentRequest(data.id, Status.find(data.status), data.estimatedTime);
        }

        static class Data {
            @SerializedName("id")
            String id;
            @SerializedName("status")
            String status;
            /**
             * This is a primitive long, so an answer without estimatedTime yields 0 seconds.
             */
            @SerializedName("estimatedTime")
            long estimatedTime;
        }
    }

    enum Status {
        ATTENDEE_REQUEST("attendee_request"),
        WAITING_TIME("waiting_time"),
        SERVICE_CLOSED("service_closed"),
        SERVICE_UNAVAILABLE("service_unavailable"),
        AGENT_UNAVAILABLE("agent_unavailable");

        private final String value;

        Status(final String value) {
            this.value = value;
        }

        /**
         * Scans the five wire values in order. For example "waiting_time" matches WAITING_TIME and
         * returns the model constant with that name.
         */
        static com.lanmezo.universal.model.AgentRequest.Status find(final String value) {
            for (final Status status : values()) {
                if (status.value.equals(value)) {
                    // Bridges the two enums by constant name; valueOf throws
                    // IllegalArgumentException if the model enum has no constant with that name.
                    return com.lanmezo.universal.model.AgentRequest.Status.valueOf(status.name());
                }
            }
            // Reached for an unrecognised string and for null, since equals on a non-null value
            // returns false for a null argument.
            return null;
        }
    }
}
