package com.vmware.voss.k8s.data.model.velero.backup;

import com.google.gson.annotations.SerializedName;

/**
 * DeleteBackupRequestPhase represents the lifecycle phase of a DeleteBackupRequest.
 */
public enum DeleteBackupRequestPhase {
    // DeleteBackupRequestPhaseNew means the DeleteBackupRequest has not been
    // processed by the DeleteBackupRequestController yet.
    @SerializedName("New")
    NEW,

    // DeleteBackupRequestPhaseInProgress means the DeleteBackupRequest is
    // being processed by the DeleteBackupRequestController.
    @SerializedName("InProgress")
    IN_PROGRESS,

    // DeleteBackupRequestPhaseProcessed means the DeleteBackupRequest has been
    // processed by the DeleteBackupRequestController.
    @SerializedName("Processed")
    PROCESSED
}
