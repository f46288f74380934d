/*
 * Retrofit interface for picture uploads: the Upload.Request goes out as the POST body, and the
 * authorization value is passed on each call.
 */
package com.lanmezo.universal.media;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Paths are relative. The signed-in agent's token and login go in "X-Authorization".
 */
interface UploaderApi {

    @POST("user/uploads")
    Call<Upload.Response> upload(@Header("X-Authorization") String authorization, @Body Upload.Request req);
}
