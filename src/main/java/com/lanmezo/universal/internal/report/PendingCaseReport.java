/*
 * Holds what is needed to find the case report opened for a guest invitation again: the report's
 * id, the use case id and the invitation suffix. It is stored as JSON under these names, which is
 * why @Keep protects it from shrinking.
 */
package com.lanmezo.universal.internal.report;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The case report opened for the latest guest invitation, matched by its suffix when the guest
 * shows up or the invitation is revoked. Agent stores it as a string and reads it back, so
 * renaming fields breaks existing entries.
 */
@Keep
public class PendingCaseReport {

    /**
     * The server id of the opened report, as returned in the case report's "id".
     */
    @SerializedName("caseReportId")
    public final String caseReportId;
    @SerializedName("usecase")
    public final int usecaseId;
    @SerializedName("suffix")
    public final String suffix;

    public PendingCaseReport(final String caseReportId, final int usecaseId, final String suffix) {
        this.caseReportId = caseReportId;
        this.usecaseId = usecaseId;
        this.suffix = suffix;
    }
}
