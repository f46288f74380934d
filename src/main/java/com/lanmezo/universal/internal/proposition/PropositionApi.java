package com.lanmezo.universal.internal.proposition;

import b.b.a_2;
import b.b.i;
import b.b.l;
import b.b.n;
import b.b.o;
import b.b.q;
import b.b.s;
import b.b_2;

import okhttp3.ab;
import okhttp3.w;

interface PropositionApi {

    /**
     * {id} in each path is filled from the id argument, and neither call expects a response body.
     */
    @n(a = "external/propositions/{id}")
    b_2<Void> patch(@i(a = "X-Authorization") String authorization, @s(a = "id") String id, @a_2 ab body);

    @l
    @o(a = "external/propositions/{id}/signature")
    b_2<Void> sign(@i(a = "X-Authorization") String authorization, @s(a = "id") String id, @q w.b_2 file);
}
