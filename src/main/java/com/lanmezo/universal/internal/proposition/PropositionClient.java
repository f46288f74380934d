/*
 * Wraps the proposition endpoints in three asynchronous operations: accept, cancel and sign. Each
 * builds the authorization header from the configuration, picks the service for the
 * configuration's environment and enqueues the request. It reports one of three outcomes to its
 * callback: success for a 2xx response, error for any other HTTP response, and failure when no
 * response arrives. Each returns the enqueued Call so the caller can tell whether it is in flight
 * and cancel it.
 */
package com.lanmezo.universal.internal.proposition;

import android.graphics.Bitmap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

class PropositionClient {

    private static final String TAG = "PropositionClient: ";

    /**
     * All three callback interfaces share the same split. Success and Error follow a received
     * response, and Failure follows Retrofit's onFailure, which also fires when the call is
     * canceled.
     */
    interface AcceptCallback {
        void onAcceptSuccess();
        void onAcceptError();
        void onAcceptFailure();
    }

    interface CancelCallback {
        void onCancelSuccess();
        void onCancelError();
        void onCancelFailure();
    }

    interface SignCallback {
        void onSignSuccess();
        void onSignError();
        void onSignFailure();
    }

    /**
     * Static and keyed by environment. It is handed to ApiGenerator.get on every lookup, so
     * anything it holds is shared by all calls in the process.
     */
    private static final Map<Environment, PropositionApi> apis = new HashMap<>(1);

    public static PropositionApi get(Environment environment) {
        return ApiGenerator.get(PropositionApi.class, apis, environment);
    }

    /**
     * The state value matches the JSON name of State.ACCEPTED, and a fresh body is built for each
     * request.
     */
    private static RequestBody patchAccept() {
        return RequestBody.create(
                MediaType.parse("application/json"),
                "{\"proposition\":{\"state\":\"accepted\"}}"
        );
    }

    static Call<?> accept(Configuration configuration, String id, final AcceptCallback callback) {
        Trace.d(TAG + "accept()");
        Environment environment = Environment.with(configuration);
        // The configuration must not be null, because it is dereferenced here before any request
        // is made.
        String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        Call<Void> call = get(environment).patch(authorization, id, patchAccept());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful covers codes 200 to 299. A 404 or a 500 therefore lands here and
                // goes to onAcceptError, not onAcceptFailure.
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "accept.onResponse() " + response.code() + " " + response.message());
                    callback.onAcceptError();
                    return;
                }
                Trace.d(TAG + "accept.onResponse()");
                callback.onAcceptSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Trace.e(TAG + "accept.onFailure()\n" + Util.printStackTrace(t));
                callback.onAcceptFailure();
            }
        });
        return call;
    }

    /**
     * Same shape as patchAccept, but with the JSON name of State.CANCELED.
     */
    private static RequestBody patchCancel() {
        return RequestBody.create(
                MediaType.parse("application/json"),
                "{\"proposition\":{\"state\":\"canceled\"}}"
        );
    }

    static Call<?> cancel(Configuration configuration, String id, final CancelCallback callback) {
        Trace.d(TAG + "cancel()");
        Environment environment = Environment.with(configuration);
        String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        Call<Void> call = get(environment).patch(authorization, id, patchCancel());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "cancel.onResponse() " + response.code() + " " + response.message());
                    callback.onCancelError();
                    return;
                }
                Trace.d(TAG + "cancel.onResponse()");
                callback.onCancelSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Trace.e(TAG + "cancel.onFailure()\n" + Util.printStackTrace(t));
                callback.onCancelFailure();
            }
        });
        return call;
    }

    static Call<?> sign(Configuration configuration, String id, Bitmap bitmap, final SignCallback callback) {
        Trace.d(TAG + "sign()");

        // Compression runs on the caller's thread before anything is enqueued, so the bitmap is no
        // longer needed once sign returns. The elapsed time is only logged.
        long start = System.currentTimeMillis();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the compressor ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        RequestBody body = RequestBody.create(
                MediaType.parse("image/png"),
                output.toByteArray()
        );
        Trace.d(TAG + "toByteArray in " + (System.currentTimeMillis() - start) + "ms");
        String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        // The image is sent as form field signature, with file name signature.png and media type
        // image/png.
        Call<Void> call = get(Environment.with(configuration)).sign(
                authorization,
                id,
                MultipartBody.Part.createFormData(
                        "signature",
                        "signature.png",
                        body
                )
        );
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "sign.onResponse() " + response.code() + " " + response.message());
                    callback.onSignError();
                    return;
                }
                Trace.d(TAG + "sign.onResponse()");
                callback.onSignSuccess();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Trace.e(TAG + "sign.onFailure()\n" + Util.printStackTrace(t));
                callback.onSignFailure();
            }
        });
        return call;
    }
}
