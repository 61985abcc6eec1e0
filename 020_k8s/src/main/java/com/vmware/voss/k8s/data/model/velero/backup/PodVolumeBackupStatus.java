/*
 * Carries the status of one pod volume backup as a plain mutable holder: its phase, the path and
 * snapshot ID, a message, start and completion times and progress, each read and written through a
 * getter and setter pair with no checks.
 */
package com.vmware.voss.k8s.data.model.velero.backup;

import com.vmware.voss.k8s.data.model.velero.PodVolumeOperationProgress;

import io.kubernetes.client.proto.Meta;

public class PodVolumeBackupStatus {

    PodVolumeBackupPhase phase;
    String path;
    String snapshotID;
    String message;
    /**
     * Both timestamps use the protobuf Meta.Time type, unlike the string times in
     * BackupStorageLocationStatus; either stays null until set.
     */
    Meta.Time startTimestamp;
    Meta.Time completionTimestamp;
    PodVolumeOperationProgress progress;

    public PodVolumeBackupPhase getPhase() {
        return phase;
    }

    public void setPhase(PodVolumeBackupPhase phase) {
        this.phase = phase;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(String snapshotID) {
        this.snapshotID = snapshotID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Meta.Time getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Meta.Time startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Meta.Time getCompletionTimestamp() {
        return completionTimestamp;
    }

    public void setCompletionTimestamp(Meta.Time completionTimestamp) {
        this.completionTimestamp = completionTimestamp;
    }

    public PodVolumeOperationProgress getProgress() {
        return progress;
    }

    public void setProgress(PodVolumeOperationProgress progress) {
        this.progress = progress;
    }

}
