/*
 * Phases a Velero restore can report; Gson reads and writes each constant by its wire name, for
 * example PARTIALLY_FAILED as PartiallyFailed.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

import com.google.gson.annotations.SerializedName;

public enum RestorePhase {
    @SerializedName("New")
    NEW,

    @SerializedName("FailedValidation")
    FAILED_VALIDATION,

    @SerializedName("InProgress")
    IN_PROGRESS,

    @SerializedName("Completed")
    COMPLETED,

    @SerializedName("PartiallyFailed")
    PARTIALLY_FAILED,

    @SerializedName("Failed")
    FAILED;
}
