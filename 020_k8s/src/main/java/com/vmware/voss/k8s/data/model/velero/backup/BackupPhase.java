package com.vmware.voss.k8s.data.model.velero.backup;

import com.google.gson.annotations.SerializedName;

/**
 * Backup phase enumeration.
 */
public enum BackupPhase {

    /**
     * The Backup has been created but not yet processed by the BackupController.
     */
    @SerializedName("New")
    NEW,

    /**
     * The backup has been processed by the BackupController but has failed
     * basic validation.
     */
    @SerializedName("FailedValidation")
    FAILED_VALIDATION,

    /**
     * The Backup is currently being processed by the BackupController.
     */
    @SerializedName("InProgress")
    IN_PROGRESS,

    /**
     * The backup has been successfully executed by the BackupController.
     */
    @SerializedName("Completed")
    COMPLETED,

    /**
     * The backup has been processed by the BackupController, with at least
     * one error or failure.
     */
    @SerializedName("PartiallyFailed")
    PARTIALLY_FAILED,

    /**
     * The backup has encountered a fatal error during execution.
     */
    @SerializedName("Failed")
    FAILED,

    /**
     * The backup is being deleted and prerequisite resources are being cleaned up.
     */
    @SerializedName("Deleting")
    DELETING
}
