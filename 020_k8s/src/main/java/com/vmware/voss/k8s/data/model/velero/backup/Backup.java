package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

/**
 * Velero Backup resource (velero.io/v1). kind and apiVersion have no setters and keep their
 * initial values unless a deserializer writes the fields.
 */
public class Backup implements KubernetesObject {
    String kind = "Backup";
    String apiVersion = "velero.io/v1";

    V1ObjectMeta metadata;
    BackupSpec spec;
    BackupStatus status;

    @Override
    public V1ObjectMeta getMetadata() {
        return metadata;
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String getKind() {
        return kind;
    }

    /**
     * with* methods change this instance and return it for chaining; they make no copy.
     */
    public Backup withMetadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public BackupSpec getSpec() {
        return spec;
    }

    public Backup withSpec(BackupSpec spec) {
        this.spec = spec;
        return this;
    }

    /**
     * Null until the backup controller has reported on the backup.
     */
    public BackupStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Name and the main spec fields only; status is left out.
        StringBuilder sb = new StringBuilder();
        if (metadata != null) {
            sb.append("Name:").append(metadata.getName()).append("; ");
        }
        if (spec != null) {
            sb.append("TTL:").append(spec.getTtl())
                    .append("; IncludedNamespaces:").append(spec.getIncludedNamespaces())
                    .append("; ExcludedNamespaces:").append(spec.getExcludedNamespaces())
                    .append("; IncludedResources:").append(spec.getIncludedResources())
                    .append("; ExcludedResources:").append(spec.getExcludedResources())
                    .append("; IncludedClusterResources:").append(spec.getIncludeClusterResources())
                    .append("; OrderedResources:").append(spec.getOrderedResources())
                    .append("; SnapshotVolumes:").append(spec.getSnapshotVolumes())
                    .append("; StorageLocation:").append(spec.getStorageLocation());
        }
        return sb.toString();
    }
}
