/*
 * Retrofit endpoints for creating and updating case reports, each sending the X-Authorization
 * header. Creating returns the server's NewCaseReport, while updating returns no body and names
 * the report through the id path segment. The external and user variants differ only by path
 * prefix.
 */
package com.lanmezo.universal.internal.report;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.Call;

public interface CaseReportApi {

    @POST("external/case-reports")
    Call<NewCaseReport> postExternal(@Header("X-Authorization") String authorization, @Body NewCaseReport report);

    @PATCH("external/case-reports/{id}")
    Call<Void> patchExternal(@Header("X-Authorization") String authorization, @Path("id") String id, @Body NewCaseReport report);

    @POST("user/case-reports")
    Call<NewCaseReport> post(@Header("X-Authorization") String authorization, @Body NewCaseReport report);

    @PATCH("user/case-reports/{id}")
    Call<Void> patch(@Header("X-Authorization") String authorization, @Path("id") String id, @Body NewCaseReport report);

}
