/*
 * Declares launching a Helm release on a cluster from a launch request, returning the launched
 * app, and deleting a launched release by its id.
 */
package com.vmware.voss.k8s.service;

import com.vmware.voss.k8s.data.model.deployer.AppLaunchHelmRequest;
import com.vmware.voss.k8s.data.model.deployer.LaunchedApp;
import com.vmware.voss.model.k8s.Cluster;

public interface AppInstanceService {

   LaunchedApp launchHelm(Cluster cluster, AppLaunchHelmRequest appLaunchHelmRequest);

   void deleteLaunchedHelm(String id);
}
