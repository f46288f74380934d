/*
 * Builds the body of the session announcement. Only the package name comes from the caller; the OS
 * string and SDK level are filled in when Data is created.
 */
package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;

/**
 * Announces a new session to user/sessions with the device it runs on:
 * {"session":{"os":"android","version":"<SDK_INT>","app":"<package name>"}}.
 */
public class Session {

    public static class Request {
        @SerializedName("session")
        final Data data;

        public Request(final Context context) {
            data = new Data(context.getPackageName());
        }

        static class Data {
            @SerializedName("os")
            final String os = "android";
            @SerializedName("version")
            final String version = String.valueOf(Build.VERSION.SDK_INT);
            @SerializedName("app")
            final String app;

            Data(final String app) {
                this.app = app;
            }
        }
    }
}
