package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.proto.V1;

//PodVolumeRestoreSpec is the specification for a PodVolumeRestore.
public class PodVolumeRestoreSpec {
    //Pod is a reference to the pod containing the volume to be restored.
    V1.ObjectReference pod;
    //Volume is the name of the volume within the Pod to be restored.
    String volume;
    //BackupStorageLocation is the name of the backup storage location.
    String backupStorageLocation;
    //RepoIdentifier is the repository identifier.
    String repoIdentifier;
    //SnapshotID is the ID of the volume snapshot to be restored.
    String snapshotID;

    /**
     * Plain accessors with no validation. Any field may be null, so callers should not assume pod,
     * volume or snapshotID are set.
     */
    public V1.ObjectReference getPod() {
        return pod;
    }

    /**
     * The reference is stored as given, so later changes to the passed object show through this
     * spec.
     */
    public void setPod(V1.ObjectReference pod) {
        this.pod = pod;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getBackupStorageLocation() {
        return backupStorageLocation;
    }

    public void setBackupStorageLocation(String backupStorageLocation) {
        this.backupStorageLocation = backupStorageLocation;
    }

    public String getRepoIdentifier() {
        return repoIdentifier;
    }

    public void setRepoIdentifier(String repoIdentifier) {
        this.repoIdentifier = repoIdentifier;
    }

    public String getSnapshotID() {
        return snapshotID;
    }

    public void setSnapshotID(String snapshotID) {
        this.snapshotID = snapshotID;
    }
}
