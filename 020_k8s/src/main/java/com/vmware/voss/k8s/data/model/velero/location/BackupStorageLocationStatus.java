package com.vmware.voss.k8s.data.model.velero.location;

import io.kubernetes.client.proto.Meta;

/**
 * Status reported for a BackupStorageLocation. All fields stay null until set, and accessMode uses
 * the same enum as the spec.
 */
public class BackupStorageLocationStatus {
    BackupStorageLocationPhase phase;
    /**
     * Times use the protobuf Meta.Time type.
     */
    Meta.Time lastSyncedTime;
    Meta.Time lastValidationTime;
    BackupStorageLocationAccessMode accessMode;


    public BackupStorageLocationPhase getPhase() {
        return phase;
    }

    public void setPhase(BackupStorageLocationPhase phase) {
        this.phase = phase;
    }

    public Meta.Time getLastSyncedTime() {
        return lastSyncedTime;
    }

    public void setLastSyncedTime(Meta.Time lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
    }

    public Meta.Time getLastValidationTime() {
        return lastValidationTime;
    }

    public void setLastValidationTime(Meta.Time lastValidationTime) {
        this.lastValidationTime = lastValidationTime;
    }

    public BackupStorageLocationAccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(BackupStorageLocationAccessMode accessMode) {
        this.accessMode = accessMode;
    }
}
