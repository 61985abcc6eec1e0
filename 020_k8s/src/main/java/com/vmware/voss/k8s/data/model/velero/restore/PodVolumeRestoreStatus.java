package com.vmware.voss.k8s.data.model.velero.restore;

import com.vmware.voss.k8s.data.model.velero.PodVolumeOperationProgress;

//PodVolumeRestoreStatus is the current status of a PodVolumeRestore.
public class PodVolumeRestoreStatus {
    //Phase is the current state of the PodVolumeRestore.
    PodVolumeRestorePhase phase;
    //Message is a message about the pod volume restore's status.
    String message;
    //StartTimestamp records the time a restore was started, as an ISO 8601 string.
    String startTimestamp;
    //CompletionTimestamp records the time a restore was completed, as an ISO 8601 string.
    String completionTimestamp;
    //Progress holds the total number of bytes of the snapshot and the current number of restored bytes.
    PodVolumeOperationProgress progress;

    public PodVolumeRestorePhase getPhase() {
        return phase;
    }

    public void setPhase(PodVolumeRestorePhase phase) {
        this.phase = phase;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getCompletionTimestamp() {
        return completionTimestamp;
    }

    public void setCompletionTimestamp(String completionTimestamp) {
        this.completionTimestamp = completionTimestamp;
    }

    public PodVolumeOperationProgress getProgress() {
        return progress;
    }

    public void setProgress(PodVolumeOperationProgress progress) {
        this.progress = progress;
    }
}
