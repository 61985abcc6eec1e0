package com.vmware.voss.model.k8s;

/**
 * While health is GREEN, every ProtectionStatus throws on CLUSTER_UNHEALTHY.
 */
public enum ProtectionStatusEvent {

    /**
     * Enable Protection of cluster.
     */
    ENABLE,

    /**
     * Protection of cluster failed.
     */
    ENABLE_FAILURE,

    /**
     * Protection of cluster succeeded.
     */
    ENABLE_SUCCESS,

    /**
     * Disable Protection of cluster.
     */
    DISABLE,

    /**
     * Disable Protection of cluster succeeded.
     */
    DISABLE_SUCCESS,

    /**
     * Agent status is active.
     */
    AGENT_ACTIVE,

    /**
     * Agent status is inactive.
     */
    AGENT_INACTIVE,

    /**
     * Cluster health is unhealthy.
     */
    CLUSTER_UNHEALTHY;
}
