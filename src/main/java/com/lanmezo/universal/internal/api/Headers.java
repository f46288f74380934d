/*
 * Holds the Authorization header formats used by the API calls.
 */
package com.lanmezo.universal.internal.api;

public final class Headers {

    public enum Authorization {
        TOKEN               ("Token token=\"%s\""),
        TOKEN_AND_LOGIN     ("Token token=\"%s\", login=\"%s\""),
        REFERENCE           ("Token reference=\"%s\""),
        API_KEY             ("Apikey %s"),
        BEARER_REFERENCE    ("Bearer %s");

        private final String value;
        Authorization(String value) {
            this.value = value;
        }

        /**
         * Fills the pattern with String.format; extra arguments are ignored, and too few make
         * format throw, so null is returned. For example TOKEN_AND_LOGIN.with("abc") gives null.
         */
        public String with(Object... parameters) {
            try {
                return String.format(this.value, parameters);
            } catch (Exception e) {
                return null;
            }
        }
    }

}
