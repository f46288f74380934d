package com.lanmezo.universal.internal.agent;

import b.b.a_2;
import b.b.c;
import b.b.e;
import b.b.f;
import b.b.i;
import b.b.n;
import b.b.o;
import b.b.p;
import b.b.s;
import b.b_2;

import com.lanmezo.universal.internal.agent.model.MobileInvite;
import com.lanmezo.universal.internal.agent.model.Recording;
import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.internal.agent.model.TokenUpdate;
import com.lanmezo.universal.internal.agent.model.UserNotification;
import com.lanmezo.universal.internal.api.model.Session;
import com.lanmezo.universal.internal.api.model.SignIn;

/**
 * Paths are relative. Every user/ endpoint takes the session token first, bound to
 * "X-Authorization"; public/ endpoints take none.
 */
public interface AgentApi {

    /**
     * Asks to register an agent: the api returns a login and a password.
     */
    @o(a = "public/appRegister")
    b_2<Register.Response> register(@a_2 Register.Request req);

    /**
     * Fields are sent as "user[login]", "user[password]" and "user[force]".
     */
    @e
    @o(a = "public/signIn")
    b_2<SignIn.Response> signIn(@c(a = "user[login]") String login, @c(a = "user[password]") String password,
                                @c(a = "user[force]") boolean force);

    /**
     * Requests the API related to usecases to become agent or guest.
     * Provided token will be used as session value.
     */
    @f(a = "user/usecases")
    b_2<String> fetch(@i(a = "X-Authorization") String token);

    /**
     * The body carries the push token wrapped under "uappToken".
     */
    @n(a = "user/uappToken")
    b_2<Void> updateToken(@i(a = "X-Authorization") String token, @a_2 TokenUpdate.Request req);

    @o(a = "user/sessions")
    b_2<Void> session(@i(a = "X-Authorization") String token, @a_2 Session.Request req);

    @o(a = "user/mobile-invitations")
    b_2<MobileInvite.Response> createInvite(@i(a = "X-Authorization") String token,
                                            @a_2 MobileInvite.Request req);

    /**
     * The {id} path segment is filled from id. getInvite and revokeInvite share this path.
     */
    @f(a = "user/mobile-invitations/{id}")
    b_2<MobileInvite.Response> getInvite(@i(a = "X-Authorization") String token, @s(a = "id") String id);

    @b.b.b_2(a = "user/mobile-invitations/{id}")
    b_2<Void> revokeInvite(@i(a = "X-Authorization") String token, @s(a = "id") String id);

    @o(a = "user/notifications")
    b_2<UserNotification.Response> sendInvite(@i(a = "X-Authorization") String token,
                                              @a_2 UserNotification.Request req);

    /**
     * New recordings are always sent with statusCode 0 (CREATING). updateRecording later sends 10
     * or 20.
     */
    @o(a = "user/recordings")
    b_2<Recording.Response> createRecording(@i(a = "X-Authorization") String token, @a_2 Recording.Request.Create req);

    /**
     * Both id and the Update body's status are needed. The body carries only statusCode.
     */
    @p(a = "user/recordings/{id}")
    b_2<Recording.Response> updateRecording(@i(a = "X-Authorization") String token, @a_2 Recording.Request.Update req, @s(a = "id") String id);
}
