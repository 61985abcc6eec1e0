package com.vmware.voss.k8s.data.model.velero;

import com.google.gson.annotations.SerializedName;

/**
 * Server status request phase entity.
 */
public enum ServerStatusRequestPhase {
    /**
     * Gson accepts only "New" and "Processed" here; any other phase string deserializes to null.
     */
    @SerializedName("New")
    NEW, @SerializedName("Processed")
    PROCESSED
}
