/*
 * Uploads one parsed media item to the backend and reports the outcome through a three-way
 * callback: success, error or failure. `upload` first signs in through `AgentClient`, then builds
 * an authorization header from the session and queues a Retrofit call on the API for that
 * session's environment. `UploaderCallback` connects those outcomes back to `UploaderService`
 * through a weak reference and deletes the local media on success.
 */
package com.lanmezo.universal.media;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.HttpLoggingInterceptor;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class UploaderClient {
    private static final String TAG = "UploaderClient: ";

    /**
     * One `UploaderApi` per environment, keyed by `Environment` and passed to `ApiGenerator` so
     * calls for the same environment reuse one instance.
     */
    private static final Map<Environment, UploaderApi> apis = new HashMap<>(1);

    // services
    private static UploaderApi get(Environment env) {
        // Looks up or obtains the API for `env` through `ApiGenerator`, using the shared `apis`
        // map as its cache.
        return ApiGenerator.get(UploaderApi.class, apis, env);
    }

    /**
     * Every path ends in exactly one callback method. HTTP success leads to success. A non-2xx
     * reply or a sign-in error leads to error. A transport exception or a sign-in failure leads to
     * failure.
     */
    static void upload(final Upload.Request request, final UploadCallback callback) {
        Trace.d(TAG + "upload()");
        AgentClient.signIn(false, new UniversalAgent.SignInCallback() {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
                Trace.d(TAG + "onSignInSuccess()");
                // The header carries both the session token and the login, so the upload can only
                // start after sign-in has produced a session.
                String authorization = Headers.Authorization.TOKEN_AND_LOGIN.with(session.token, session.login);
                // The full request, which includes the encoded media, is written to the trace only
                // when the shared logging interceptor is at `BODY` level.
                if (ApiGenerator.loggingInterceptor().getLevel() == HttpLoggingInterceptor.Level.BODY) {
                    Trace.i(String.valueOf(request));
                }
                UploaderClient.get(session.env)
                        .upload(authorization, request)
                        .enqueue(new Callback<Upload.Response>() {
                            @Override
                            public void onResponse(Call<Upload.Response> call, Response<Upload.Response> response) {
                                // Any non-2xx status, for example 401 or 500, counts as an error
                                // rather than a failure.
                                if (response.isSuccessful()) {
                                    Trace.d(TAG + "onResponse()");
                                    callback.onMediaUploadSuccess();
                                } else {
                                    Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
                                    callback.onMediaUploadError();
                                }
                            }

                            @Override
                            public void onFailure(Call<Upload.Response> call, Throwable t) {
                                // `onFailure` covers a call that produced no HTTP response, such
                                // as a network or I/O problem.
                                Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
                                callback.onMediaUploadFailure();
                            }
                        });
            }

            // A sign-in error maps to the same error outcome as a rejected upload.
            @Override
            public void onSignInError() {
                Trace.e(TAG + "onSignInError");
                callback.onMediaUploadError();
            }

            @Override
            public void onSignInFailure() {
                Trace.e(TAG + "onSignInFailure");
                callback.onMediaUploadFailure();
            }
        });
    }

    /**
     * Error and failure are kept apart because the service treats them differently: an error sends
     * the media to the failure directory, while a failure is reported as rescheduled.
     */
    interface UploadCallback {
        void onMediaUploadSuccess();

        void onMediaUploadError();

        void onMediaUploadFailure();
    }

    /**
     * Holds the media and metadata of one upload so the service can match the reply to the item it
     * is currently processing.
     */
    static class UploaderCallback implements UploadCallback {
        /**
         * Weak, so a pending network call does not keep a destroyed service alive. When the
         * service is gone, the outcome is dropped except for the success-path delete.
         */
        private final WeakReference<UploaderService> service;
        private final Media media;
        private final Metadata metadata;

        UploaderCallback(UploaderService service, Media media, Metadata metadata) {
            this.service = new WeakReference<>(service);
            this.media = media;
            this.metadata = metadata;
        }

        @Override
        public void onMediaUploadSuccess() {
            // The local media is deleted on success even when the service has already been
            // collected.
            media.delete();
            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadSuccess(media, metadata);
            }
        }

        @Override
        public void onMediaUploadError() {
            Trace.e("Error to upload: " + media);
            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadError(media, metadata);
            }
        }

        @Override
        public void onMediaUploadFailure() {
            Trace.e("Failed to upload: " + media);
            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadFailure(media, metadata);
            }
        }
    }
}
