/*
 * Builds K8sClientImpl instances from kubeconfig text and keeps them in the Spring cache
 * k8sClientCache, so later calls with the same key reuse one client.
 */
package com.vmware.voss.k8s.service.impl;

import com.vmware.voss.k8s.client.K8sClient;
import com.vmware.voss.k8s.client.impl.K8sClientImpl;
import com.vmware.voss.k8s.service.K8sClientService;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class K8sClientServiceImpl implements K8sClientService {

   /**
    * Keyed by the kubeconfig alone; sync=true makes concurrent misses for one key build the client
    * only once.
    */
   @Cacheable(value = "k8sClientCache", key = "#kubeConfig", sync = true)
   @Override
   public K8sClient getK8sClient(String kubeConfig) {
      return new K8sClientImpl(kubeConfig);
   }

   /**
    * The key joins the three arguments with '|', so kubeconfig "cfg" with timeout 30 and no
    * debugging is cached as "cfg|30|false", apart from the single-argument entry.
    */
   @Cacheable(value = "k8sClientCache", key = "#kubeConfig + '|' + #timeout + '|' + #isDebugging", sync = true)
   @Override
   public K8sClient getK8sClient(String kubeConfig, Integer timeout, boolean isDebugging) {
      return new K8sClientImpl(kubeConfig, timeout, isDebugging);
   }
}
