/*
 * Builds and caches Retrofit service implementations per Environment. All services share one
 * OkHttpClient, which runs a user-agent interceptor and then a logging interceptor set to NONE.
 * Callers pass their own cache map to get(); on a miss, create() reuses or builds the Retrofit for
 * that environment, whose base URL comes from baseUrl().
 */
package com.lanmezo.universal.internal.api;

import android.annotation.SuppressLint;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.Retrofit;

import com.lanmezo.universal.util.Environment;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public final class ApiGenerator {

    /**
     * Second argument to the base URL format, so every service path hangs under this API version.
     */
    private static final String API_VERSION = "1.7";
    // The system property "universal.api.url" points runs and tests at another server.
    private static final String API_BASE_URL = System.getProperty("universal.api.url", "https://api%s.lanmezo.com/api/v%s/");
    /**
     * Shared with callers through loggingInterceptor(), so raising its level turns on logging for
     * every service built here.
     */
    private static final HttpLoggingInterceptor LOGGING_INTERCEPTOR = new HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.NONE);
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new UserAgentInterceptor())
            .addInterceptor(LOGGING_INTERCEPTOR)
            .build();

    private static final ScalarsConverterFactory SCALAR_CONVERTER_FACTORY = ScalarsConverterFactory.create();
    private static final GsonConverterFactory GSON_CONVERTER_FACTORY = GsonConverterFactory.create();

    /**
     * Holds one Retrofit per Environment, so services for the same environment share the base URL
     * and client.
     */
    private static final Map<Environment, Retrofit> RETROFITS = new HashMap<>(1);

    public static HttpLoggingInterceptor loggingInterceptor() {
        return LOGGING_INTERCEPTOR;
    }

    /**
     * On a hit the caller's map returns the earlier instance; on a miss the new instance is stored
     * there before returning, so later calls with the same environment get the same object.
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
            return RETROFITS.get(environment).create(clazz);
        } else {
            // Converters are tried in the order added, so scalars handle String bodies such as
            // fetchReference's Call<String> before Gson sees them.
            Retrofit retrofit = new Retrofit.Builder()
                    .addConverterFactory(SCALAR_CONVERTER_FACTORY)
                    .addConverterFactory(GSON_CONVERTER_FACTORY)
                    .baseUrl(baseUrl(environment, API_VERSION))
                    .client(HTTP_CLIENT)
                    .build();
            RETROFITS.put(environment, retrofit);
            return retrofit.create(clazz);
        }
    }

    private static String baseUrl(Environment environment, String apiVersion) {
        // PROD gives an empty server key, so the host has no suffix; any other environment inserts
        // "-" plus its value() after "api". The format must take two %s arguments: server key,
        // then version.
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
