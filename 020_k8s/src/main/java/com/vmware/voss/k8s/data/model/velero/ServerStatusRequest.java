/*
 * Kubernetes custom object for the velero.io/v1 ServerStatusRequest kind, exposing settable
 * metadata and a status that holds a phase. The API version and kind are constants with no
 * setters, so every instance reports the same pair.
 */
package com.vmware.voss.k8s.data.model.velero;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

/**
 * Server status request.
 */
public class ServerStatusRequest implements KubernetesObject {
    /**
     * Being static, these are not per-object state; getApiVersion and getKind return them
     * unchanged.
     */
    private static final String API_VERSION = "velero.io/v1";
    private static final String KIND = "ServerStatusRequest";

    V1ObjectMeta metadata;
    ServerStatusRequestStatus status;

    @Override
    public V1ObjectMeta getMetadata() {
        return metadata;
    }

    @Override
    public String getApiVersion() {
        return API_VERSION;
    }

    @Override
    public String getKind() {
        return KIND;
    }

    public void setMetadata(final V1ObjectMeta metadata) {
        this.metadata = metadata;
    }

    public ServerStatusRequestStatus getStatus() {
        return status;
    }

    public void setStatus(final ServerStatusRequestStatus status) {
        this.status = status;
    }
}
