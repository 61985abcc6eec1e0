package com.vmware.voss.model.k8s;

/**
 * Where the cluster is being protected.
 */
public enum ProtectingRegion {
    /**
     * Cluster is not being protected.
     */
    NONE,
    /**
     * Cluster is being protected by the LOCAL region.
     */
    LOCAL,
    /**
     * Cluster is being protected by the REMOTE region.
     */
    REMOTE,
}
