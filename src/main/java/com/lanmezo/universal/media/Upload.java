/*
 * Carries one picture upload to the server: Request wraps the metadata and the base64 text in a
 * Data object, Gson writes its fields under the "upload", "metadata" and "base64" keys, and
 * toString() gives that JSON body.
 */
package com.lanmezo.universal.media;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The upload of one picture: {"upload": {"metadata": {...}, "base64": "<the file's bytes>"}}.
 */
public class Upload {

    public static class Request {
        /**
         * Gson takes the key from this annotation, so the Java field name never reaches the JSON.
         */
        @SerializedName("upload")
        final Data data;

        public Request(final Metadata metadata, final String base64) {
            this.data = new Data(metadata, base64);
        }

        /**
         * The whole body, payload included.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        static class Data {
            @SerializedName("metadata")
            final Metadata metadata;
            @SerializedName("base64")
            final String base64;

            Data(final Metadata metadata, final String base64) {
                this.metadata = metadata;
                this.base64 = base64;
            }
        }
    }

    public static class Response {

    }
}
