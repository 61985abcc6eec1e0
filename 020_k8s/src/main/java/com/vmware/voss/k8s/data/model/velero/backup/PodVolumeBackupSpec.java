package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.openapi.models.V1ObjectReference;

import java.util.Map;

/**
 * PodVolumeBackupSpec is the specification for a PodVolumeBackup.
 */
public class PodVolumeBackupSpec {
    // Node is the name of the node that the Pod is running on.
    String node;
    // Pod is a reference to the pod containing the volume to be backed up.
    V1ObjectReference pod;
    // Volume is the name of the volume within the Pod to be backed up.
    String volume;
    // BackupStorageLocation is the name of the backup storage location where the repository is stored.
    String backupStorageLocation;
    // RepoIdentifier is the repository identifier.
    String repoIdentifier;
    // UploaderType is the type of the uploader to handle the data transfer.
    String uploaderType;
    // Tags are a map of key-value pairs that should be applied to the volume backup as tags.
    Map<String, String> tags;

    public String getNode() {
        return node;
    }

    public void setNode(final String node) {
        this.node = node;
    }

    public V1ObjectReference getPod() {
        return pod;
    }

    public void setPod(final V1ObjectReference pod) {
        this.pod = pod;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(final String volume) {
        this.volume = volume;
    }

    public String getBackupStorageLocation() {
        return backupStorageLocation;
    }

    public void setBackupStorageLocation(final String backupStorageLocation) {
        this.backupStorageLocation = backupStorageLocation;
    }

    public String getRepoIdentifier() {
        return repoIdentifier;
    }

    public void setRepoIdentifier(final String repoIdentifier) {
        this.repoIdentifier = repoIdentifier;
    }

    public String getUploaderType() {
        return uploaderType;
    }

    public void setUploaderType(final String uploaderType) {
        this.uploaderType = uploaderType;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(final Map<String, String> tags) {
        this.tags = tags;
    }
}
