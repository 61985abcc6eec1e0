package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.openapi.models.V1LabelSelector;

/**
 * Backup resource hook spec.
 */
public class BackupResourceHookSpec {
    /**
     * Name is the name of this hook.
     */
    private String name;

    /**
     * IncludedNamespaces specifies the namespaces to which this hook spec applies.
     * If empty, it applies to all namespaces.
     * Optional.
     */
    private String[] includedNamespaces;

    /**
     * ExcludedNamespaces specifies the namespaces to which this hook spec does not
     * apply.
     * Optional.
     */
    private String[] excludedNamespaces;

    /**
     * IncludedResources specifies the resources to which this hook spec applies.
     * If empty, it applies to all resources.
     * Optional.
     */
    private String[] includedResources;

    /**
     * ExcludedResources specifies the resources to which this hook spec does not
     * apply.
     * Optional.
     */
    private String[] excludedResources;

    /**
     * LabelSelector, if specified, filters the resources to which this hook spec
     * applies.
     * Optional.
     */
    private V1LabelSelector labelSelector;

    /**
     * PreHooks is a list of hooks to execute prior to storing an
     * item in the backup.
     * Items are processed in the order in which hooks are listed.
     *
     * Optional.
     */
    private BackupResourceHook[] pre;

    /**
     * PostHooks is a list of hooks to execute after storing an item
     * in the backup.
     * Items are processed in the order in which hooks are listed.
     *
     * Optional.
     */
    private BackupResourceHook[] post;

    public String getName() {
        return name;
    }

    /**
     * No validation happens here; a null, empty or repeated name is stored unchanged.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Getters and setters here pass array references through without copying, so later edits to
     * the caller's array change this spec as well.
     */
    public String[] getIncludedNamespaces() {
        return includedNamespaces;
    }

    /**
     * A null array and an empty array are stored as given; nothing here converts one to the other,
     * so readers must handle both.
     */
    public void setIncludedNamespaces(final String[] includedNamespaces) {
        this.includedNamespaces = includedNamespaces;
    }

    public String[] getExcludedNamespaces() {
        return excludedNamespaces;
    }

    public void setExcludedNamespaces(final String[] excludedNamespaces) {
        this.excludedNamespaces = excludedNamespaces;
    }

    public String[] getIncludedResources() {
        return includedResources;
    }

    public void setIncludedResources(final String[] includedResources) {
        this.includedResources = includedResources;
    }

    public String[] getExcludedResources() {
        return excludedResources;
    }

    public void setExcludedResources(final String[] excludedResources) {
        this.excludedResources = excludedResources;
    }

    public V1LabelSelector getLabelSelector() {
        return labelSelector;
    }

    public void setLabelSelector(final V1LabelSelector labelSelector) {
        this.labelSelector = labelSelector;
    }

    /**
     * Array order is execution order, so anything that builds or copies these arrays must keep it
     * intact rather than sort or deduplicate.
     */
    public BackupResourceHook[] getPre() {
        return pre;
    }

    public void setPre(final BackupResourceHook[] pre) {
        this.pre = pre;
    }

    public BackupResourceHook[] getPost() {
        return post;
    }

    public void setPost(final BackupResourceHook[] post) {
        this.post = post;
    }
}
