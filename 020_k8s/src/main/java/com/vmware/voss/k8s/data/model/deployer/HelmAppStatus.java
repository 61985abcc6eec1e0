/*
 * Maps a Helm status string to DEPLOYED, FAILED or UNRESOLVED.
 */
package com.vmware.voss.k8s.data.model.deployer;

/**
 * Helm app status.
 */
public enum HelmAppStatus {
    DEPLOYED,
    FAILED,
    UNRESOLVED; // all other cases

    public static HelmAppStatus fromHelmInstance(final String status) {
        // Exact, case-sensitive match, so "deployed" yields UNRESOLVED, and a null status throws
        // NullPointerException.
        switch (status) {
        case "DEPLOYED":
            return HelmAppStatus.DEPLOYED;
        case "FAILED":
            return HelmAppStatus.FAILED;
        default:
            return HelmAppStatus.UNRESOLVED;
        }
    }
}
