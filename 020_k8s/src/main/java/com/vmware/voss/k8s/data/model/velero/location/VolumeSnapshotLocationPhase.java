/*
 * Availability phase of a volume snapshot location, serialized by Gson as Available or
 * Unavailable.
 */
package com.vmware.voss.k8s.data.model.velero.location;

import com.google.gson.annotations.SerializedName;

public enum VolumeSnapshotLocationPhase {
    @SerializedName("Available")
    AVAILABLE,
    @SerializedName("Unavailable")
    UNAVAILABLE
}
