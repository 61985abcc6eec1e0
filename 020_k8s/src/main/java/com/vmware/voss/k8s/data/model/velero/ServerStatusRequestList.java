/*
 * Exposes a deserialized list of ServerStatusRequest objects through the four read-only getters
 * the generic Kubernetes client calls; with no setters, only a deserializer can fill the fields.
 */
package com.vmware.voss.k8s.data.model.velero;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

/**
 * List wrapper for ServerStatusRequest, needed by the generic Kubernetes client. items stays null
 * until deserialized.
 */
public class ServerStatusRequestList implements KubernetesListObject {
    /**
     * Preset so getApiVersion and getKind still answer when the response omits these fields.
     */
    String apiVersion = "velero.io/v1";
    V1ListMeta metadata;
    String kind = "ServerStatusRequestList";

    private List<ServerStatusRequest> items;

    @Override
    public V1ListMeta getMetadata() {
        return metadata;
    }

    @Override
    public List<ServerStatusRequest> getItems() {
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
