/*
 * Represents a Velero VolumeSnapshotLocation custom resource as a KubernetesObject, with a fixed
 * kind and velero.io/v1 API version plus settable metadata, spec and status.
 */
package com.vmware.voss.k8s.data.model.velero.location;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

public class VolumeSnapshotLocation implements KubernetesObject {
    /**
     * Only metadata, spec and status have setters; kind and apiVersion keep their initial values
     * unless written directly.
     */
    String kind = "VolumeSnapshotLocation";
    String apiVersion = "velero.io/v1";
    V1ObjectMeta metadata;
    VolumeSnapshotLocationSpec spec;
    VolumeSnapshotLocationStatus status;

    public V1ObjectMeta getMetadata() {
        return metadata;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getKind() {
        return kind;
    }

    public void setMetadata(V1ObjectMeta metadata) {
        this.metadata = metadata;
    }

    public VolumeSnapshotLocationSpec getSpec() {
        return spec;
    }

    public void setSpec(VolumeSnapshotLocationSpec spec) {
        this.spec = spec;
    }

    public VolumeSnapshotLocationStatus getStatus() {
        return status;
    }

    public void setStatus(VolumeSnapshotLocationStatus status) {
        this.status = status;
    }
}
