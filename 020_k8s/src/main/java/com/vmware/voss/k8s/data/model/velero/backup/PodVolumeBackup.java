/*
 * Kubernetes custom object for a velero.io/v1 PodVolumeBackup, pairing metadata with a spec and a
 * status read through getters. Metadata has no setter, so it stays null unless filled
 * reflectively, for example by deserialization.
 */
package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

public class PodVolumeBackup implements KubernetesObject {
    /**
     * Kind and apiVersion start with these values and have no setters, so getKind and
     * getApiVersion report them unless code in the same package reassigns the fields.
     */
    String kind = "PodVolumeBackup";
    String apiVersion = "velero.io/v1";
    V1ObjectMeta metadata;
    PodVolumeBackupSpec spec;
    PodVolumeBackupStatus status;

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

    public PodVolumeBackupSpec getSpec() {
        return spec;
    }

    public void setSpec(final PodVolumeBackupSpec spec) {
        this.spec = spec;
    }

    public PodVolumeBackupStatus getStatus() {
        return status;
    }

    public void setStatus(final PodVolumeBackupStatus status) {
        this.status = status;
    }
}
