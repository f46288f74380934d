/*
 * Declares the Retrofit endpoints of the agent flow: registration and sign-in sit under public/,
 * while every user/ route takes the session value in the X-Authorization header. Each method
 * returns a Call that has not run yet, so the caller chooses synchronous or asynchronous
 * execution. Request and response bodies are the model classes of this package and are converted
 * by whatever converter the Retrofit instance was built with.
 */
package com.lanmezo.universal.internal.agent;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.Call;

import com.lanmezo.universal.internal.agent.model.MobileInvite;
import com.lanmezo.universal.internal.agent.model.Recording;
import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.internal.agent.model.TokenUpdate;
import com.lanmezo.universal.internal.agent.model.UserNotification;
import com.lanmezo.universal.internal.api.model.Session;
import com.lanmezo.universal.internal.api.model.SignIn;

public interface AgentApi {

    /**
     * Asks to register an agent: the api returns a login and a password.
     */
    @POST("public/appRegister")
    Call<Register.Response> register(@Body Register.Request req);

    /**
     * Sent form-encoded with the bracketed names such as user[login] as form keys; force is
     * written as true or false.
     */
    @FormUrlEncoded
    @POST("public/signIn")
    Call<SignIn.Response> signIn(@Field("user[login]") String login, @Field("user[password]") String password,
                                @Field("user[force]") boolean force);

    /**
     * Requests the API related to usecases to become agent or guest.
     * Provided authorization will be used as session value.
     */
    @GET("user/usecases")
    Call<String> fetch(@Header("X-Authorization") String authorization);

    /**
     * Sends the new push token as a TokenUpdate body, {"uappToken":{"token":...}}.
     */
    @PATCH("user/uappToken")
    Call<Void> updateToken(@Header("X-Authorization") String authorization, @Body TokenUpdate.Request req);

    @POST("user/sessions")
    Call<Void> session(@Header("X-Authorization") String authorization, @Body Session.Request req);

    /**
     * Create, read and revoke share the mobile-invitations path; for read and revoke, the id is
     * put into the {id} path segment.
     */
    @POST("user/mobile-invitations")
    Call<MobileInvite.Response> createInvite(@Header("X-Authorization") String authorization,
                                            @Body MobileInvite.Request req);

    @GET("user/mobile-invitations/{id}")
    Call<MobileInvite.Response> getInvite(@Header("X-Authorization") String authorization, @Path("id") String id);

    @DELETE("user/mobile-invitations/{id}")
    Call<Void> revokeInvite(@Header("X-Authorization") String authorization, @Path("id") String id);

    @POST("user/notifications")
    Call<UserNotification.Response> sendInvite(@Header("X-Authorization") String authorization,
                                              @Body UserNotification.Request req);

    @POST("user/recordings")
    Call<Recording.Response> createRecording(@Header("X-Authorization") String authorization, @Body Recording.Request.Create req);

    /**
     * The recording id goes into the path, and the body carries only the new statusCode.
     */
    @PUT("user/recordings/{id}")
    Call<Recording.Response> updateRecording(@Header("X-Authorization") String authorization, @Body Recording.Request.Update req, @Path("id") String id);
}
