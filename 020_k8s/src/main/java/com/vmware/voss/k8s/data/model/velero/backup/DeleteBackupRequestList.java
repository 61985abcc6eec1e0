/*
 * Wraps a list of DeleteBackupRequest objects for the generic Kubernetes client; the four getters
 * only read fields and none has a setter, so values come from the initialisers or a deserializer.
 */
package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

/**
 * List wrapper for DeleteBackupRequest, needed by the generic Kubernetes client. items stays null
 * until deserialized.
 */
public class DeleteBackupRequestList implements KubernetesListObject {
    String apiVersion = "velero.io/v1";
    /**
     * Null until deserialized, like items, so callers reading the list metadata must check for
     * null.
     */
    V1ListMeta metadata;
    String kind = "DeleteBackupRequestList";

    private List<DeleteBackupRequest> items;

    @Override
    public V1ListMeta getMetadata() {
        return metadata;
    }

    @Override
    public List<DeleteBackupRequest> getItems() {
        return items;
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String getKind() {
        return kind;
    }
}
