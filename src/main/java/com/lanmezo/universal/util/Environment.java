/*
 * Maps a configuration or free-form string to one deployment environment by whole-word matching of
 * each constant's value, defaulting to PROD when nothing matches.
 */
package com.lanmezo.universal.util;

import android.text.TextUtils;

import com.lanmezo.universal.model.Configuration;

import java.util.regex.Pattern;

public enum Environment {
    PROD("prod"),
    PPR("ppr"),
    QUALIF("qualif"),
    DEV("dev"),
    NEXT("next");

    private final String value;
    private Pattern pattern;

    Environment(final String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * The pattern is built on first use and kept per constant. \b means "dev" is found in
     * "my-dev-host" but not in "devices".
     */
    private boolean find(final String value) {
        if (pattern == null) {
            pattern = Pattern.compile("\\b<ENV>\\b".replace("<ENV>", this.value));
        }
        return pattern.matcher(value).find();
    }

    public static Environment with(final String value) {
        if (value == null || value.isEmpty()) {
            return PROD;
        }

        // Constants are tried in declaration order and the first match wins, so a string holding
        // both "ppr" and "dev" gives PPR.
        for (final Environment environment : Environment.values()) {
            if (environment.find(value)) {
                return environment;
            }
        }
        return PROD;
    }

    public static Environment with(final Configuration configuration) {
        if (configuration == null) {
            return PROD;
        }

        // A non-empty envLiveSight is used instead of the path; a null configuration gives PROD.
        if (!TextUtils.isEmpty(configuration.envLiveSight())) {
            return with(configuration.envLiveSight());
        }

        return with(configuration.path());
    }
}
