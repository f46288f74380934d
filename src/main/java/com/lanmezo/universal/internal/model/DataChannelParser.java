package com.lanmezo.universal.internal.model;

import android.text.TextUtils;

import com.lanmezo.universal.internal.messaging.Message;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataChannelParser {

    private DataChannelParser() {
    }

    public final static class Messaging {

        /**
         * Expects {"msg":..., "from":...}. Non-JSON text or a missing "msg" returns null, and a
         * missing "from" gives uid "".
         */
        public static Message.Incoming parse(String text) {
            try {
                JSONObject json = new JSONObject(text);
                String content = json.getString("msg");
                String from = json.optString("from");
                return Message.Incoming.newIncomingMessage().content(content).uid(from).build();
            } catch (JSONException e) {
            }
            return null;
        }

        public static String format(Message.Outgoing message) {
            try {
                // Returns null if building the JSON fails.
                return new JSONObject().put("msg", message.content()).put("from", message.uid()).toString();
            } catch (Exception e) {
            }
            return null;
        }
    }

    public final static class Location {

        /**
         * Also DataChannelAction.LOCATION's parameter, so the sent text parses back here.
         */
        public final static String FORMAT = "%.6f:%.6f|%s|%d";

        public final double lat;
        public final double lng;

        public Location(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Reads only the "lat:lng" part before the first "|", so "48.856600:2.352200|N|5" gives
         * 48.8566, 2.3522. Empty or unparsable input returns null.
         */
        public static Location parse(String location) {
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            String[] parts = location.split("\\|");
            if (parts.length > 0) {
                parts = parts[0].split(":");
                if (parts.length >= 2) {
                    try {
                        double lat = Double.parseDouble(parts[0]);
                        double lng = Double.parseDouble(parts[1]);
                        return new Location(lat, lng);
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        public static Location format(String location) {
            if (TextUtils.isEmpty(location)) {
                return null;
            }
            String[] parts = location.split("\\|");
            if (parts.length > 0) {
                parts = parts[0].split(":");
                if (parts.length >= 2) {
                    try {
                        double lat = Double.parseDouble(parts[0]);
                        double lng = Double.parseDouble(parts[1]);
                        return new Location(lat, lng);
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        /**
         * (1.5, -2, "2020-01-02 03:04:05 +0000", 3) gives
         * "1.500000:-2.000000|2020-01-02 03:04:05 +0000|3". Locale.US keeps "." so parse can
         * read it back.
         */
        public static String format(double lat, double lng, String timestamp, int accuracy) {
            return String.format(Locale.US, FORMAT, lat, lng, timestamp, accuracy);
        }

    }

    /**
     * A point of DataChannelAction.POINTER, DRAW and DROP ("%04X%04X"): x then y, each a fraction
     * of the shared view in 16 bits, 0 to 0x7FFF for 0 to 1; FFFF stands for -1, the end of a
     * pointer or a stroke.
     */
    public final static class Pointer {

        private static final int ONE = 0x7FFF;
        private static final int END = 0xFFFF;

        public final float x;
        public final float y;

        public Pointer(final float x, final float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The wire value of a fraction: 0.5 gives 0x4000, 1 and more 0x7FFF, any negative 0xFFFF.
         */
        public static int format(final float fraction) {
            return fraction < 0 ? END : Math.round(Math.min(1f, fraction) * ONE);
        }

        /**
         * Reads the parameter of a received POINTER, DRAW or DROP: "40000000" gives about
         * (0.5, 0) and "FFFFFFFF" (-1, -1). Anything but 8 hex digits returns null.
         */
        public static Pointer parse(final String text) {
            if (text == null || text.length() != 8) {
                return null;
            }
            try {
                return new Pointer(fraction(Integer.parseInt(text.substring(0, 4), 16)),
                        fraction(Integer.parseInt(text.substring(4), 16)));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static float fraction(final int value) {
            return value == END ? -1f : Math.min(1f, (float) value / ONE);
        }
    }

}
