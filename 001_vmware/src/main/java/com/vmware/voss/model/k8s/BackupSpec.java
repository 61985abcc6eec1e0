/*
 * Plain data holder for a backup spec: every field is package-private and has a getter, and all
 * but includeClusterResources and orderedResources have a setter. Those two can therefore be read,
 * but not set, by Java code outside this package. Null fields are dropped from the JSON, so an
 * unset list, map or Boolean is told apart from an empty one or false.
 */
package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Backup spec as exchanged with API clients, also used as the template of a {@link Schedule}.
 * Unlike the Velero spec, the label selector is a plain map of match labels, the ttl reads
 * "&lt;days&gt;d&lt;minutes&gt;m&lt;seconds&gt;s" and options without a field of their own
 * (includeClusterResources, orderedResources) travel as strings in advancedOptions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackupSpec {
    /**
     * Getters and setters store and return the same list objects, not copies, so a change to a
     * returned list changes this spec.
     */
    List<String> includedNamespaces;
    List<String> excludedNamespaces;
    List<String> includedResources;
    List<String> excludedResources;
    //Labels a resource must carry to be backed up.
    Map<String, String> labelSelector;
    /**
     * Boxed so that null (not given, and left out of the JSON) differs from an explicit false.
     */
    Boolean snapshotVolumes;
    String storageLocation;
    List<String> volumeSnapshotLocations;
    /**
     * Kept as the raw string with no format check here; for example "1d30m0s" stands for one day
     * and thirty minutes.
     */
    String ttl;
    Boolean includeClusterResources;
    Map<String, String> orderedResources;
    /**
     * Free-form string options; this class neither parses nor checks their values.
     */
    Map<String, String> advancedOptions;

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

    public Map<String, String> getLabelSelector() {
        return labelSelector;
    }

    public void setLabelSelector(Map<String, String> labelSelector) {
        this.labelSelector = labelSelector;
    }

    public Boolean getSnapshotVolumes() {
        return snapshotVolumes;
    }

    public void setSnapshotVolumes(Boolean snapshotVolumes) {
        this.snapshotVolumes = snapshotVolumes;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    public List<String> getVolumeSnapshotLocations() {
        return volumeSnapshotLocations;
    }

    public void setVolumeSnapshotLocations(List<String> volumeSnapshotLocations) {
        this.volumeSnapshotLocations = volumeSnapshotLocations;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public Boolean getIncludeClusterResources() {
        return includeClusterResources;
    }

    public Map<String, String> getOrderedResources() {
        return orderedResources;
    }

    public Map<String, String> getAdvancedOptions() {
        return advancedOptions;
    }

    public void setAdvancedOptions(Map<String, String> advancedOptions) {
        this.advancedOptions = advancedOptions;
    }
}
