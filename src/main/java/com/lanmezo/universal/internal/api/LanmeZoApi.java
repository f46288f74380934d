package com.lanmezo.universal.internal.api;

import b.b.a_2;
import b.b.f;
import b.b.i;
import b.b.o;
import b.b.p;
import b.b.s;
import b.b_2;

import com.lanmezo.universal.internal.agent.model.ExternalNotification;
import com.lanmezo.universal.internal.api.model.AgentCancel;
import com.lanmezo.universal.internal.api.model.AgentRequest;
import com.lanmezo.universal.internal.api.model.QualityOfService;

public interface LanmeZoApi {

    /**
     * Both fetchReference overloads use the same path. The second also passes acceptLanguages
     * under the name "Accept-Language".
     */
    @f(a = "attendee/references/{ref}")
    b_2<String> fetchReference(@s(a = "ref") String reference);

    @f(a = "attendee/references/{ref}")
    b_2<String> fetchReference(
            @i(a = "Accept-Language") String acceptLanguages,
            @s(a = "ref") String reference);

    /**
     * Every call from here on takes authorization under the name "X-Authorization".
     */
    @f(a = "external/conferenceInvitations/{id}")
    b_2<String> fetchInvitation(
            @i(a = "X-Authorization") String authorization,
            @s(a = "id") int id);

    @o(a = "serviceQualities")
    b_2<QualityOfService.Response> uploadQualityOfService(
            @i(a = "X-Authorization") String authorization,
            @a_2 QualityOfService.Request quality);

    /**
     * The id here is a String, while fetchInvitation takes an int id for its path.
     */
    @p(a = "external/agentRequests/{id}")
    b_2<Void> cancelAgent(
            @i(a = "X-Authorization") String authorization,
            @s(a = "id") String id,
            @a_2 AgentCancel.Request request);

    @o(a = "external/agentRequests")
    b_2<AgentRequest.Response> requestAgent(
            @i(a = "X-Authorization") String authorization,
            @a_2 AgentRequest.Request request);

    @o(a = "external/notifications")
    b_2<ExternalNotification.Response> notify(
            @i(a = "X-Authorization") String authorization,
            @a_2 ExternalNotification.Request notification);
}
