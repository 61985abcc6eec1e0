package com.vmware.voss.resource.k8s.service.impl;

import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.model.ClusterConfig;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.model.AuthContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class CseClusterConfigCache {
    private static final Logger logger = LoggerFactory.getLogger(CseClusterConfigCache.class);

    @Autowired
    protected VCloudClient client;

    /**
     * Keyed by org and cluster only, e.g. "org1/c1", so a config loaded with one session token is
     * reused for other tokens. With sync=true, concurrent misses on one key load once.
     */
    @Cacheable(
            cacheNames = "k8sCSEClusterConfigCache",
            key = "#orgId + '/' + #clusterId",
            sync = true
    )
    public ClusterConfig getCseClusterConfig(String sessionToken, String orgId, String clusterId) {
        ClusterConfig config;
        try {
            AuthContext authOrgCtx = new AuthContext(sessionToken, orgId);
            config = client.getClusterConfig(authOrgCtx, clusterId);
        } catch (RestClientException | VossException e) {
            logger.warn(String.format("Failed to get the kube config for cluster: %s, org: %s", clusterId, orgId), e);
            config = null;
        }
        return config;
    }

}
