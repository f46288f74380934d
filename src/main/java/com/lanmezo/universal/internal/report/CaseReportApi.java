package com.lanmezo.universal.internal.report;

import b.b.a_2;
import b.b.i;
import b.b.n;
import b.b.o;
import b.b.s;
import b.b_2;

/**
 * Case report endpoints, under external and user paths. Each takes the X-Authorization header
 * value as given.
 */
public interface CaseReportApi {

    @o(a = "external/case-reports")
    b_2<NewCaseReport> postExternal(@i(a = "X-Authorization") String authorization, @a_2 NewCaseReport report);

    /**
     * The patch variants address an existing report by the id in the path and return Void.
     */
    @n(a = "external/case-reports/{id}")
    b_2<Void> patchExternal(@i(a = "X-Authorization") String authorization, @s(a = "id") String id, @a_2 NewCaseReport report);

    @o(a = "user/case-reports")
    b_2<NewCaseReport> post(@i(a = "X-Authorization") String authorization, @a_2 NewCaseReport report);

    @n(a = "user/case-reports/{id}")
    b_2<Void> patch(@i(a = "X-Authorization") String authorization, @s(a = "id") String id, @a_2 NewCaseReport report);

}
