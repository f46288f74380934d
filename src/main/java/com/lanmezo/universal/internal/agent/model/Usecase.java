/*
 * Immutable description of a usecase, with enum lookups that turn wire values into MobileType and
 * CallDistribution. Both find methods scan values() and return null when nothing matches.
 */
package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;

@Keep
public class Usecase {

    public final int id;
    public final CallDistribution distribution;
    public final String name;
    public final MobileType mobileType;

    /**
     * Parameters come in the order id, name, distribution, mobileType, which differs from the
     * field order.
     */
    public Usecase(int id, String name, CallDistribution distribution, MobileType mobileType) {
        this.id = id;
        this.distribution = distribution;
        this.name = name;
        this.mobileType = mobileType;
    }

    public enum MobileType {
        A2A("agent_to_agent"),
        A2G("agent_to_guest");

        private String value;

        MobileType(String type) {
            this.value = type;
        }

        /**
         * Exact, case-sensitive match: "agent_to_guest" gives A2G, while a null or unknown string
         * gives null.
         */
        public static MobileType find(String type) {
            for (MobileType value : values()) {
                if (value.value.equals(type)) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum CallDistribution {
        DIRECT(4),
        ACD(0);

        private int value;

        CallDistribution(int value) {
            this.value = value;
        }

        /**
         * Matches the numeric code: 4 gives DIRECT, 0 gives ACD, and any other value gives null.
         */
        public static CallDistribution find(int value) {
            for (CallDistribution distribution : values()) {
                if (distribution.value == value) {
                    return distribution;
                }
            }
            return null;
        }
    }
}
