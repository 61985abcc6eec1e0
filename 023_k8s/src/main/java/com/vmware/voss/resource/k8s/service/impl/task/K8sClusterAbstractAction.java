/*
 * Base for void tasks run against one Kubernetes cluster. It keeps the cluster id, app
 * environment, client service and protection repository passed to the constructor. Its helpers
 * name the per-cluster velero app and delete the install role binding, role and a namespace
 * through a K8sClient the caller supplies.
 */
package com.vmware.voss.resource.k8s.service.impl.task;

import static com.vmware.voss.resource.k8s.service.impl.ClusterServiceConst.OSE_INSTALL_VELERO_CLUSTER_ROLE;
import static com.vmware.voss.resource.k8s.service.impl.ClusterServiceConst.OSE_INSTALL_VELERO_CLUSTER_ROLE_BINDING;

import com.vmware.voss.AppEnv;
import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.k8s.data.repository.ClusterProtectionInfoRepository;
import com.vmware.voss.k8s.service.K8sClientService;
import com.vmware.voss.service.VoidAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class K8sClusterAbstractAction implements VoidAction {

    private final static Logger logger = LoggerFactory.getLogger(K8sClusterAbstractAction.class);

    protected AppEnv appEnv;
    protected ClusterProtectionInfoRepository clusterProtectionInfoRepository;
    protected K8sClientService k8sClientService;
    protected String clusterId;

    public K8sClusterAbstractAction(AppEnv appEnv,
                                    String clusterId,
                                    K8sClientService k8sClientService,
                                    ClusterProtectionInfoRepository clusterProtectionInfoRepository) {
        this.appEnv = appEnv;
        this.clusterId = clusterId;
        this.k8sClientService = k8sClientService;
        this.clusterProtectionInfoRepository = clusterProtectionInfoRepository;
    }

    /**
     * Appends the cluster id to the app name, e.g. "ose-velero" for cluster "c1" gives
     * "ose-velero-c1", so each cluster gets its own name.
     */
    protected String getOSEVeleroAppName(String veleroAppName) {
        return String.format("%s-%s", veleroAppName, clusterId);
    }

    /**
     * Deletes the role binding before the role it refers to. Because of &&, the role is deleted
     * only when the binding deletion returns true, and the result is true only when both deletions
     * return true.
     */
    protected boolean cleanProtectionInstalledRBAC(K8sClient k8sClient) {
        return k8sClient.deleteClusterRoleBinding(OSE_INSTALL_VELERO_CLUSTER_ROLE_BINDING) &&
                k8sClient.deleteClusterRole(OSE_INSTALL_VELERO_CLUSTER_ROLE);
    }

    /**
     * Returns the client's result for deleting the whole namespace; in Kubernetes that also
     * removes the objects inside it.
     */
    protected boolean cleanProtectionInstalledNamespace(String namespace, K8sClient k8sClient) {
        return k8sClient.deleteNamespace(namespace);
    }
}
