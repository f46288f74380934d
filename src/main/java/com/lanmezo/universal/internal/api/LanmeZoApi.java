/*
 * Retrofit service interface whose relative paths resolve against the base URL ApiGenerator builds
 * for an environment. Methods returning Call<String> get the raw body through the scalars
 * converter; the typed bodies and responses go through Gson.
 */
package com.lanmezo.universal.internal.api;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.Call;

import com.lanmezo.universal.internal.agent.model.ExternalNotification;
import com.lanmezo.universal.internal.api.model.AgentCancel;
import com.lanmezo.universal.internal.api.model.AgentRequest;
import com.lanmezo.universal.internal.api.model.QualityOfService;

public interface LanmeZoApi {

    @GET("attendee/references/{ref}")
    Call<String> fetchReference(@Path("ref") String reference);

    /**
     * Same endpoint with an Accept-Language header, for example "fr-FR,en", to ask for localized
     * content.
     */
    @GET("attendee/references/{ref}")
    Call<String> fetchReference(
            @Header("Accept-Language") String acceptLanguages,
            @Path("ref") String reference);

    /**
     * X-Authorization takes the full header value, such as one from Headers.Authorization.with.
     */
    @GET("external/conferenceInvitations/{id}")
    Call<String> fetchInvitation(
            @Header("X-Authorization") String authorization,
            @Path("id") int id);

    @POST("serviceQualities")
    Call<QualityOfService.Response> uploadQualityOfService(
            @Header("X-Authorization") String authorization,
            @Body QualityOfService.Request quality);

    /**
     * A Void response means no body is converted; only the status matters.
     */
    @PUT("external/agentRequests/{id}")
    Call<Void> cancelAgent(
            @Header("X-Authorization") String authorization,
            @Path("id") String id,
            @Body AgentCancel.Request request);

    @POST("external/agentRequests")
    Call<AgentRequest.Response> requestAgent(
            @Header("X-Authorization") String authorization,
            @Body AgentRequest.Request request);

    /**
     * Posts an ExternalNotification request body and returns its Gson-parsed response.
     */
    @POST("external/notifications")
    Call<ExternalNotification.Response> notify(
            @Header("X-Authorization") String authorization,
            @Body ExternalNotification.Request notification);
}
