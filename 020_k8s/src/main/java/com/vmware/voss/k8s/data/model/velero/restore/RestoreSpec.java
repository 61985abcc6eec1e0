package com.vmware.voss.k8s.data.model.velero.restore;

import io.kubernetes.client.openapi.models.V1LabelSelector;

import java.util.List;
import java.util.Map;

/**
 * Boolean options are boxed so an unset value stays null, apart from false. existingResourcePolicy
 * starts as "update" rather than null, so a new spec carries that policy unless it is overridden.
 */
public class RestoreSpec {

    //BackupName is the unique name of the Velero backup to restore from.
    String backupName;

    //ScheduleName is the unique name of the Velero schedule to restore from.
    String scheduleName;

    //IncludedNamespaces is a slice of namespace names to include objects from.
    List<String> includedNamespaces;


    //ExcludedNamespaces contains a list of namespaces that are not included in the restore.
    List<String> excludedNamespaces;


    //IncludedResources is a slice of resource names to include in the restore.
    List<String> includedResources;


    //ExcludedResources is a slice of resource names that are not included in the restore.
    List<String> excludedResources;


    //NamespaceMapping is a map of source namespace names to target namespace names to restore.
    Map<String,String> namespaceMapping;

    //LabelSelector is a metav1.LabelSelector to filter with
    V1LabelSelector labelSelector;


    //RestorePVs specifies whether to restore all included PVs from snapshot.
    Boolean restorePVs;

    //PreserveNodePorts specifies whether to restore old nodePorts from backup.
    Boolean preserveNodePorts;

    //IncludeClusterResources specifies whether cluster-scoped resources should be included
    //for consideration in the restore.
    Boolean includeClusterResources;

    //AllowPartiallyFailed tells velero to continue restore on error.
    Boolean allowPartiallyFailed;

    //ExistingResourcePolicy specifies the restore behavior
    //for the Kubernetes resource to be restored
    String existingResourcePolicy="update";

    //Hooks represent custom behaviors that should be executed during or post restore.
    RestoreHooks hooks;

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    /**
     * with* methods change this spec and return it for chaining; they make no copy.
     */
    public RestoreSpec withBackupName(String backupName) {
        this.backupName = backupName;
        return this;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    /**
     * Lists are returned and stored as given. null means the field was never set, which differs
     * from an empty list.
     */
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

    public RestoreSpec withExcludedNamespaces(List<String> excludedNamespaces) {
        this.excludedNamespaces = excludedNamespaces;
        return this;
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

    /**
     * Returns the stored map itself, so changes made through it alter this spec. The only way to
     * set it is withNamespaceMapping.
     */
    public Map<String, String> getNamespaceMapping() {
        return namespaceMapping;
    }

    /**
     * Stores the map as given, not a copy.
     */
    public RestoreSpec withNamespaceMapping(Map<String,String> namespaceMapping) {
        this.namespaceMapping=namespaceMapping;
        return this;
    }

    public V1LabelSelector getLabelSelector() {
        return labelSelector;
    }

    public void setLabelSelector(V1LabelSelector labelSelector) {
        this.labelSelector = labelSelector;
    }

    /**
     * Returns null when unset; unboxing to boolean without a check throws NullPointerException.
     */
    public Boolean getRestorePVs() {
        return restorePVs;
    }

    public void setRestorePVs(Boolean restorePVs) {
        this.restorePVs = restorePVs;
    }

    public RestoreSpec withRestorePVs(Boolean restorePVs) {
        this.restorePVs = restorePVs;
        return this;
    }

    public Boolean getPreserveNodePorts() {
        return preserveNodePorts;
    }

    public void setPreserveNodePorts(Boolean preserveNodePorts) {
        this.preserveNodePorts = preserveNodePorts;
    }

    public RestoreSpec withPreserveNodePorts(Boolean preserveNodePorts) {
        this.preserveNodePorts = preserveNodePorts;
        return this;
    }

    public Boolean getIncludeClusterResources() {
        return includeClusterResources;
    }

    public void setIncludeClusterResources(Boolean includeClusterResources) {
        this.includeClusterResources = includeClusterResources;
    }

    public RestoreSpec withIncludeClusterResources(Boolean includeClusterResources){
        this.includeClusterResources = includeClusterResources;
        return this;
    }

    public RestoreHooks getHooks() {
        return hooks;
    }

    public void setHooks(RestoreHooks hooks) {
        this.hooks = hooks;
    }

    public Boolean getAllowPartiallyFailed() {
        return allowPartiallyFailed;
    }

    public void setAllowPartiallyFailed(Boolean allowPartiallyFailed) {
        this.allowPartiallyFailed = allowPartiallyFailed;
    }

    public RestoreSpec withAllowPartiallyFailed(Boolean allowPartiallyFailed) {
        this.allowPartiallyFailed = allowPartiallyFailed;
        return this;
    }

    public String getExistingResourcePolicy() {
        return existingResourcePolicy;
    }

    /**
     * Any string is accepted, and passing null clears the "update" default.
     */
    public void setExistingResourcePolicy(String existingResourcePolicy) {
        this.existingResourcePolicy = existingResourcePolicy;
    }
}
