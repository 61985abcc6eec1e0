/*
 * Declares getting a Kubernetes client from kubeconfig text, optionally with a timeout and a debug
 * setting.
 */
package com.vmware.voss.k8s.service;

import com.vmware.voss.k8s.client.K8sClient;

public interface K8sClientService {

   K8sClient getK8sClient(String kubeConfig);

   K8sClient getK8sClient(String kubeConfig, Integer timeout, boolean isDebugging);
}
