/*
 * Abstract base that gives every Kubernetes resource controller the shared /api/v1/k8s path
 * prefix.
 */
package com.vmware.voss.resource.k8s.resource;

import com.vmware.voss.resource.ResourceBase;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/api/v1/k8s")
public abstract class K8sResourceBase extends ResourceBase {
   // Base class for K8S resources
};
