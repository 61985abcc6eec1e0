/*
 * Payload of a CAPVCD cluster entity with metadata and status parts; CapVcdCluster reads the VDC
 * name from the metadata and phase, version, node pools and kubeconfig from the status.
 */
package com.vmware.voss.client.model.openapi;

public class CapVcdClusterEntity {
    private CapVcdClusterEntityMetadata metadata;
    private CapVcdClusterEntityStatus status;

    public CapVcdClusterEntityMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(CapVcdClusterEntityMetadata metadata) {
        this.metadata = metadata;
    }

    public CapVcdClusterEntityStatus getStatus() {
        return status;
    }

    public void setStatus(CapVcdClusterEntityStatus status) {
        this.status = status;
    }
}
