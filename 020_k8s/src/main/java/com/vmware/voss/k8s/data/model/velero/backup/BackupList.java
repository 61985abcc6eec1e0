package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

/**
 * List wrapper for Backup. items stays null until set, so code looping over getItems() must
 * handle null. metadata has no setter.
 */
public class BackupList implements KubernetesListObject {
    String apiVersion = "velero.io/v1";
    V1ListMeta metadata;
    String kind = "BackupList";

    private List<Backup> items;

    @Override
    public V1ListMeta getMetadata() {
        return metadata;
    }

    @Override
    public List<Backup> getItems() {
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
