/*
 * Builds the bodies for creating and updating a recording and reads the created id back. Each
 * request wraps a Data under "recording" whose base class adds statusCode. Create also sends
 * usecase, product, case, reference and realtime and always starts at CREATING, while Update sends
 * only the status. Status maps the three states to the integers sent as statusCode.
 */
package com.lanmezo.universal.internal.agent.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Recording {

    public static class Response {
        @SerializedName("recording")
        final Data data;

        /**
         * Reads the id from the nested "recording" object of the reply.
         */
        public String id() {return data.id;}

        public static class Data {
            @SerializedName("id")
            final String id;

            public Data(String id) {
                this.id = id;
            }
        }

        public Response(String id) {
            this.data = new Data(id);
        }
    }

    public static abstract class Request {
        @SerializedName("recording")
        final Data data;

        protected Request(Data data) {
            this.data = data;
        }

        public static abstract class Data {
            /**
             * Declared in the base Data, so Gson writes statusCode next to the subclass fields in
             * both Create and Update bodies.
             */
            @SerializedName("statusCode")
            final int statusCode;
            protected Data(int statusCode) {
                this.statusCode = statusCode;
            }
        }

        public static class Create extends Request {
            public Create(int usecaseId, Integer product, String caseId, String reference, String realtime) {
                super(new Data(usecaseId, product, caseId, reference, realtime));
            }

            public static class Data extends Request.Data {

                @SerializedName("usecase")
                final int usecaseId;
                @SerializedName("product")
                final Integer product;
                @SerializedName("case")
                final String caseId;
                @SerializedName("reference")
                final String reference;
                @SerializedName("realtime")
                final String realtime;

                public Data(int usecaseId, Integer product, String caseId, String reference, String realtime) {
                    // A new recording is always sent with status 0, CREATING; later states go
                    // through Update.
                    super(Status.CREATING.value);
                    this.usecaseId = usecaseId;
                    this.product = product;
                    this.caseId = caseId;
                    this.reference = reference;
                    // Lowercased with Locale.US so the result does not depend on the device
                    // language; for example, "TRUE" becomes "true" even under a Turkish locale.
                    // Null stays null.
                    this.realtime = null != realtime ? realtime.toLowerCase(Locale.US) : null;
                }
            }
        }

        public static class Update extends Request {
            public Update(Status status) {
                super(new Data(status));
            }

            public static class Data extends Request.Data {

                public Data(Status status) {
                    super(status.value);
                }
            }
        }
    }

    /**
     * CREATING, STARTED and STOPPED map to 0, 10 and 20; the private int is read inside Recording.
     */
    public static enum Status {
        CREATING(0),
        STARTED(10),
        STOPPED(20);

        private final int value;

        private Status(int value) {this.value = value;}

    }

}
