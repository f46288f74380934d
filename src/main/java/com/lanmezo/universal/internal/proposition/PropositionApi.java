/*
 * Retrofit interface for the proposition endpoints: patch sends a JSON body that changes a
 * proposition's state, and sign uploads an image as one multipart part. Both carry the
 * X-Authorization header and expect no response body.
 */
package com.lanmezo.universal.internal.proposition;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.Call;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

interface PropositionApi {

    @PATCH("external/propositions/{id}")
    Call<Void> patch(@Header("X-Authorization") String authorization, @Path("id") String id, @Body RequestBody body);

    @Multipart
    @POST("external/propositions/{id}/signature")
    Call<Void> sign(@Header("X-Authorization") String authorization, @Path("id") String id, @Part MultipartBody.Part file);
}
