package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.openapi.models.V1LabelSelector;

import java.util.List;

/**
 * Hooks to run on restored resources, and which resources they apply to. Empty or null
 * selectors apply to everything.
 */
public class RestoreResourceHookSpec {
    //Name is the name of this hook.
    String name;
    //IncludedNamespaces specifies the namespaces to which this hook spec applies.
    List<String> includedNamespaces;
    //ExcludedNamespaces specifies the namespaces to which this hook spec does not apply.
    List<String> excludedNamespaces;
    //IncludedResources specifies the resources to which this hook spec applies.
    List<String> includedResources;
    //ExcludedResources specifies the resources to which this hook spec does not apply.
    List<String> excludedResources;
    //LabelSelector, if specified, filters the resources to which this hook spec applies.
    V1LabelSelector labelSelector;
    //PostHooks is a list of RestoreResourceHooks to execute during and after restoring a resource.
    List<RestoreResourceHook> postHooks;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getIncludedNamespaces() {
        return includedNamespaces;
    }

    public void setIncludedNamespaces(List<String> includedNamespaces) {
        this.includedNamespaces = includedNamespaces;
    }

    public List<String> getExcludedNamespaces() {
        return excludedNamespaces;
    }

    public void setExcludedNamespaces(List<String> excludedNamespaces) {
        this.excludedNamespaces = excludedNamespaces;
    }

    public List<String> getIncludedResources() {
        return includedResources;
    }

    public void setIncludedResources(List<String> includedResources) {
        this.includedResources = includedResources;
    }

    public List<String> getExcludedResources() {
        return excludedResources;
    }

    public void setExcludedResources(List<String> excludedResources) {
        this.excludedResources = excludedResources;
    }

    public V1LabelSelector getLabelSelector() {
        return labelSelector;
    }

    public void setLabelSelector(V1LabelSelector labelSelector) {
        this.labelSelector = labelSelector;
    }

    public List<RestoreResourceHook> getPostHooks() {
        return postHooks;
    }

    public void setPostHooks(List<RestoreResourceHook> postHooks) {
        this.postHooks = postHooks;
    }
}
