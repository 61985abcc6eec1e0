package com.vmware.voss.k8s.data.model.velero.backup;

import com.google.gson.annotations.SerializedName;

/**
 * PodVolumeBackupPhase represents the lifecycle phase of a PodVolumeBackup.
 */
public enum PodVolumeBackupPhase {
    // PodVolumeBackupPhaseNew means the PodVolumeBackup has been
    // created but not yet processed by the PodVolumeBackupController.
    @SerializedName("New")
    NEW,

    // PodVolumeBackupPhaseInProgress means the PodVolumeBackup is
    // currently being processed by the PodVolumeBackupController.
    @SerializedName("InProgress")
    IN_PROGRESS,

    // PodVolumeBackupPhaseCompleted means the PodVolumeBackup has been
    // processed by the PodVolumeBackupController and the pod volume snapshot
    // has been completed successfully.
    @SerializedName("Completed")
    COMPLETED,

    // PodVolumeBackupPhaseFailed means the PodVolumeBackup encountered a
    // fatal error during execution and the pod volume snapshot has not been created
    // successfully.
    @SerializedName("Failed")
    FAILED
}
