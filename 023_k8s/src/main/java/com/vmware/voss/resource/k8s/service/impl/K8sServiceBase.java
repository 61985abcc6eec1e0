/*
 * Abstract base for the Kubernetes cluster services. It gives subclasses the injected cloud
 * clients, the cluster repositories and the config cache. Its one helper reads the kube config
 * stored for an external cluster.
 */
package com.vmware.voss.resource.k8s.service.impl;

import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.data.model.ExternalClusterInfo;
import com.vmware.voss.k8s.data.repository.ClusterProtectionInfoRepository;
import com.vmware.voss.k8s.data.repository.ExternalClusterInfoRepository;
import com.vmware.voss.k8s.utils.ClusterUtils;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.service.ServiceBase;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class K8sServiceBase extends ServiceBase {
    @Autowired
    protected VCloudClient client;

    @Autowired
    protected VCloudAdminClient vCloudAdminClient;

    @Autowired
    protected ExternalClusterInfoRepository externalClusterInfoRepository;
    @Autowired
    protected ClusterProtectionInfoRepository clusterProtectionInfoRepository;

    @Autowired
    protected CseClusterConfigCache cseClusterConfigCache;

    /**
     * Looks up the external cluster record by the cluster's id and returns its kube config turned
     * into plain text by ClusterUtils. Returns null when no record exists, so callers must handle
     * a cluster that has no stored external config.
     */
    protected String getExternalClusterConfig(Cluster cluster) {
        Optional<ExternalClusterInfo> externalClusterInfo
                = externalClusterInfoRepository.findById(cluster.getId());
        return externalClusterInfo.map(clusterInfo -> ClusterUtils.toPlainTextKubeConfig(clusterInfo.getKubeConfig()))
                .orElse(null);
    }
}
