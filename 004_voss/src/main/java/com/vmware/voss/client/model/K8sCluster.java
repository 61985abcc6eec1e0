/*
 * Read-only view of a Kubernetes cluster: identity, org, owner, provider, health, node count,
 * version and kubeconfig, readable without knowing the implementing class.
 */
package com.vmware.voss.client.model;

import com.vmware.voss.model.K8sProvider;
import com.vmware.voss.model.k8s.ClusterHealth;

public interface K8sCluster {

   String getId();

   String getName();

   String getOrgName();

   K8sProvider getK8sProvider();

   ClusterHealth getHealth();

   int getNodeCount();

   String getK8sVersion();

   String getOwnerName();

   String getOwnerId();

   String getKubeConfig();
}
