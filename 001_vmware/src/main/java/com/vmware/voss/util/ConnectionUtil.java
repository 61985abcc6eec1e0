package com.vmware.voss.util;

import com.vmware.voss.k8s.utils.ClusterUtils;

/**
 * Reachability checks for service endpoints.
 */
public class ConnectionUtil {

    private ConnectionUtil() {
    }

    /**
     * Opens a TCP connection to the URL's host and port, as {@link ClusterUtils#probeEndpoint}
     * does: null or empty input counts as reachable; malformed URLs and connect failures give false.
     */
    public static boolean probeEndpoint(String endpoint) {
        return ClusterUtils.probeEndpoint(endpoint);
    }
}
