package com.lanmezo.universal.internal.api;

import android.annotation.SuppressLint;

import b.a.a.a_2;
import b.a.b.c;
import b.m;

import com.lanmezo.universal.util.Environment;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.x;

public final class ApiGenerator {

    private static final String API_VERSION = "1.7";
    private static final String API_BASE_URL = "https://api%s.lanmezo.com/api/v%s/";
    /**
     * Starts at NONE. loggingInterceptor() hands out this one shared instance, so callers can
     * change its level later through setLevel.
     */
    private static final HttpLoggingInterceptor LOGGING_INTERCEPTOR = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.NONE);
    private static final x HTTP_CLIENT = new x.a_2()
            .a(new UserAgentInterceptor())
            .a(LOGGING_INTERCEPTOR)
            .a();

    private static final c SCALAR_CONVERTER_FACTORY = c.a();
    private static final a_2 GSON_CONVERTER_FACTORY = a_2.a();

    /**
     * Holds one retrofit per Environment, created lazily in create and reused for every API class
     * requested for that environment.
     */
    private static final Map<Environment, m> RETROFITS = new HashMap<>(1);

    public static HttpLoggingInterceptor loggingInterceptor() {
        return LOGGING_INTERCEPTOR;
    }

    /**
     * Returns the instance cached for environment, or creates and stores one on first use. The
     * caller owns cache, and nothing here ever clears it.
     */
    public static <A> A get(
            Class<A> clazz,
            Map<Environment, A> cache,
            Environment environment) {
        if (cache.containsKey(environment)) {
            return cache.get(environment);
        } else {
            A instance = ApiGenerator.create(clazz, environment);
            cache.put(environment, instance);
            return instance;
        }
    }

    private static <A> A create(Class<A> clazz, Environment environment) {
        if (RETROFITS.containsKey(environment)) {
            return RETROFITS.get(environment).a(clazz);
        } else {
            m retrofit = new m.a_2()
                    .a(SCALAR_CONVERTER_FACTORY)
                    .a(GSON_CONVERTER_FACTORY)
                    .a(baseUrl(environment, API_VERSION))
                    .a(HTTP_CLIENT)
                    .a();
            RETROFITS.put(environment, retrofit);
            return retrofit.a(clazz);
        }
    }

    /**
     * PROD gets an empty server key. Any other environment inserts "-" plus environment.value()
     * right after "api" in the host, and apiVersion fills the version slot, e.g. "v1.7".
     */
    private static String baseUrl(Environment environment, String apiVersion) {
        String serverKey = environment == Environment.PROD
                ? ""
                : "-" + environment.value();
        return String.format(API_BASE_URL, serverKey, apiVersion);
    }

    @SuppressLint("TrulyRandom")
    public static SecureRandom newSecureRandom() {
        return new SecureRandom();
    }
}
