/*
 * Phases of a pod volume restore; Gson maps each constant to its wire name, for example
 * IN_PROGRESS as InProgress.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

import com.google.gson.annotations.SerializedName;

public enum PodVolumeRestorePhase {
    @SerializedName("New")
    NEW,

    @SerializedName("InProgress")
    IN_PROGRESS,

    @SerializedName("Completed")
    COMPLETED,

    @SerializedName("Failed")
    FAILED;
}
