package com.vmware.voss.model.k8s;

/**
 * Health Condition of cluster
 */
public enum ClusterHealth {
    /**
     * Only GREEN lets ProtectionStatus move on events. Other values hold the status, or pause
     * PROTECTING.
     */
    GREEN,
    YELLOW,
    RED,
}
