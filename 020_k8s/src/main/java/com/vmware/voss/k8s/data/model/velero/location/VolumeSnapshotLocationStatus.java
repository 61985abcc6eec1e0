/*
 * Status of a volume snapshot location, holding only its availability phase, which is null until
 * set.
 */
package com.vmware.voss.k8s.data.model.velero.location;

public class VolumeSnapshotLocationStatus {

    VolumeSnapshotLocationPhase phase;

    public VolumeSnapshotLocationPhase getPhase() {
        return phase;
    }

    public void setPhase(VolumeSnapshotLocationPhase phase) {
        this.phase = phase;
    }
}
