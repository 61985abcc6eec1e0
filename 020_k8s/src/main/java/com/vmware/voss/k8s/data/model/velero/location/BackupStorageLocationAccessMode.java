/*
 * Access modes of a backup storage location, written by Gson as ReadOnly or ReadWrite.
 */
package com.vmware.voss.k8s.data.model.velero.location;

import com.google.gson.annotations.SerializedName;

public enum BackupStorageLocationAccessMode {
    @SerializedName("ReadOnly")
    READ_ONLY,
    @SerializedName("ReadWrite")
    READ_WRITE
}
