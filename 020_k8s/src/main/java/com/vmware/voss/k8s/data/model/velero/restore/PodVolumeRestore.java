/*
 * Models a Velero PodVolumeRestore resource as a KubernetesObject. The fixed kind and apiVersion
 * identify the resource type, while metadata, spec and status hold the object's data. Only spec
 * and status have setters, so metadata can only be assigned through the field itself.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

public class PodVolumeRestore implements KubernetesObject {
    /**
     * These defaults match the resource type, so a new instance already reports the right kind and
     * apiVersion.
     */
    String kind = "PodVolumeRestore";
    
    String apiVersion = "velero.io/v1";

    V1ObjectMeta metadata;

    PodVolumeRestoreSpec spec;

    PodVolumeRestoreStatus status;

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

    public PodVolumeRestoreSpec getSpec() {
        return spec;
    }

    public void setSpec(PodVolumeRestoreSpec spec) {
        this.spec = spec;
    }

    public PodVolumeRestoreStatus getStatus() {
        return status;
    }

    public void setStatus(PodVolumeRestoreStatus status) {
        this.status = status;
    }
}
