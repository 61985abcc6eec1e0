/*
 * Kubernetes custom object for a velero.io/v1 DeleteBackupRequest, built fluently with
 * withMetadata and withSpec, where the spec names the backup to delete.
 */
package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

/**
 * Delete backup request.
 */
public class DeleteBackupRequest implements KubernetesObject {
    /**
     * Kind and apiVersion are instance fields with fixed initial values and no setters, so the
     * getters report these defaults.
     */
    private String kind = "DeleteBackupRequest";
    private String apiVersion = "velero.io/v1";
    private V1ObjectMeta metadata;
    DeleteBackupRequestSpec spec;
    DeleteBackupRequestStatus status;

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
     * Returns this, so new DeleteBackupRequest().withMetadata(m).withSpec(s) builds the object in
     * one expression.
     */
    public DeleteBackupRequest withMetadata(final V1ObjectMeta metadata) {
        this.metadata = metadata;
        return this;
    }

    public DeleteBackupRequestSpec getSpec() {
        return spec;
    }

    public void setSpec(final DeleteBackupRequestSpec spec) {
        this.spec = spec;
    }

    public DeleteBackupRequest withSpec(final DeleteBackupRequestSpec spec) {
        this.spec = spec;
        return this;
    }
}
