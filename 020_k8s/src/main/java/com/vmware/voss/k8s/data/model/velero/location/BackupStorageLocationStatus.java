/*
 * Holds the observed state of a backup storage location: whether it is available, when it last
 * synced and validated, and the access mode in effect, each kept as given through a getter and
 * setter.
 */
package com.vmware.voss.k8s.data.model.velero.location;

public class BackupStorageLocationStatus {
    BackupStorageLocationPhase phase;
    /**
     * Times as Velero writes them (RFC 3339 text), like the times of BackupStatus.
     */
    String lastSyncedTime;
    String lastValidationTime;
    /**
     * Reported access mode, using the same enum as the spec's requested mode.
     */
    BackupStorageLocationAccessMode accessMode;


    public BackupStorageLocationPhase getPhase() {
        return phase;
    }

    public void setPhase(BackupStorageLocationPhase phase) {
        this.phase = phase;
    }

    public String getLastSyncedTime() {
        return lastSyncedTime;
    }

    public void setLastSyncedTime(String lastSyncedTime) {
        this.lastSyncedTime = lastSyncedTime;
    }

    public String getLastValidationTime() {
        return lastValidationTime;
    }

    public void setLastValidationTime(String lastValidationTime) {
        this.lastValidationTime = lastValidationTime;
    }

    public BackupStorageLocationAccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(BackupStorageLocationAccessMode accessMode) {
        this.accessMode = accessMode;
    }
}
