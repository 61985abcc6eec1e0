/*
 * Represents a Velero BackupStorageLocation custom resource as a KubernetesObject, pairing a fixed
 * kind and API version with metadata, spec and status that callers set and read.
 */
package com.vmware.voss.k8s.data.model.velero.location;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

public class BackupStorageLocation implements KubernetesObject {
    /**
     * kind and apiVersion start with the resource's constants and have no setters, so they keep
     * these values unless a deserializer writes the fields directly.
     */
    String kind = "BackupStorageLocation";
    String apiVersion = "velero.io/v1";
    V1ObjectMeta metadata;
    BackupStorageLocationSpec spec;
    BackupStorageLocationStatus status;

    public V1ObjectMeta getMetadata() {
        return metadata;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getKind() {
        return kind;
    }

    public BackupStorageLocationSpec getSpec() {
        return spec;
    }

    public void setSpec(BackupStorageLocationSpec spec) {
        this.spec = spec;
    }

    public BackupStorageLocationStatus getStatus() {
        return status;
    }

    public void setStatus(BackupStorageLocationStatus status) {
        this.status = status;
    }

    public void setMetadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
    }

    /**
     * Prints every field, with metadata, spec and status rendered by their own toString.
     */
    @Override
    public String toString() {
        return "BackupStorageLocation{" +
                "kind='" + kind + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", metadata=" + metadata +
                ", spec=" + spec +
                ", status=" + status +
                '}';
    }
}
