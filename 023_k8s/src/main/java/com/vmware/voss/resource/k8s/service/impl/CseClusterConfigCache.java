/*
 * Loads a cluster's config through the cloud client for a given session token and org, and Spring
 * caches each non-null result under token, org and cluster. A load failure returns null, which
 * stays out of the cache.
 */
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
     * Keyed by session token, org and cluster, so a config loaded with one session token is
     * not reused for other tokens. Failed loads (null) are not cached.
     */
    @Cacheable(
            cacheNames = "k8sCSEClusterConfigCache",
            key = "#sessionToken + '/' + #orgId + '/' + #clusterId",
            unless = "#result == null"
    )
    public ClusterConfig getCseClusterConfig(String sessionToken, String orgId, String clusterId) {
        ClusterConfig config;
        try {
            // The client call is scoped to the caller's session token and org, so what it returns
            // can differ from one caller to another.
            AuthContext authOrgCtx = new AuthContext(sessionToken, orgId);
            config = client.getClusterConfig(authOrgCtx, clusterId);
        } catch (RestClientException | VossException e) {
            logger.warn(String.format("Failed to get the kube config for cluster: %s, org: %s", clusterId, orgId), e);
            config = null;
        }
        return config;
    }

}
