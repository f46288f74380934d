/*
 * Serves both as the call statistics and as the request payload. Request wraps a QualityOfService
 * under the serviceQuality key, and Response exposes only the returned url. Every field is set
 * once in the constructor, and with no getters the fields are read only by Gson through their
 * annotations.
 */
package com.lanmezo.universal.internal.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * Statistics of an ended call, sent to POST serviceQualities as
 * {"serviceQuality": {"reference", "case", "duration", "realtime", "endReason"}}. The answer
 * carries the URL of the stored record: {"serviceQuality": {"url": ...}}.
 */
public final class QualityOfService {
    @SerializedName("reference")
    private final String reference;
    @SerializedName("case")
    private final String caseId;
    /**
     * Seconds from the call's start to its end.
     */
    @SerializedName("duration")
    private final long duration;
    @SerializedName("realtime")
    private final String realtime;
    @SerializedName("endReason")
    private final String endReason;

    public QualityOfService(final String reference, final String caseId, final long duration, final String realtime, final String endReason) {
        this.reference = reference;
        this.caseId = caseId;
        this.duration = duration;
        this.realtime = realtime;
        this.endReason = endReason;
    }

    public static class Request {
        @SerializedName("serviceQuality")
        final QualityOfService data;

        public Request(final QualityOfService service) {
            this.data = service;
        }
    }

    public static class Response {
        @SerializedName("serviceQuality")
        Data data;

        public String url() {
            // Null when the answer lacks the serviceQuality object or its url, so callers must
            // treat the record link as optional.
            return data != null ? data.url : null;
        }

        static class Data {
            @SerializedName("url")
            String url;
        }
    }
}
