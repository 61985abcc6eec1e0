package com.vmware.voss.k8s.data.model.velero.backup;

import io.kubernetes.client.openapi.models.V1LabelSelector;

import java.util.List;
import java.util.Map;

/**
 * Backup spec.
 */
public class BackupSpec {
    /**
     * List of namespaces to be included in the backup. If unspecified, all namespaces are included.
     * Optional.
     */
    private List<String> includedNamespaces;

    /**
     * List of namespaces to be excluded when running the backup.
     * Optional.
     */
    private List<String> excludedNamespaces;

    /**
     * Array of resources to include in the backup. Resources may be shortcuts (e.g. 'po' for 'pods')
     * or fully-qualified. If unspecified, all resources are included.
     * Optional.
     */
    private List<String> includedResources;

    /**
     * Array of resources to exclude from the backup. Resources may be shortcuts (e.g. 'po' for 'pods')
     * or fully-qualified. If unspecified, no resources are excluded.
     * Optional.
     */
    private List<String> excludedResources;

    /**
     * A set of {key, value} matchers used to include only resources which have an associated label.
     * Optional.
     */
    private V1LabelSelector labelSelector;

    /**
     * Whether or not to include volume snapshots in the backup.
     * Optional.
     */
    private Boolean snapshotVolumes;

    /**
     * How long the backup should be retained for before being garbage-collected.
     * Optional.
     */
    private String ttl;

    /**
     * Whether or not to include cluster-scoped resources in the backup.
     * Optional.
     */
    private Boolean includeClusterResources;

    /**
     * Hooks to run during the backup.
     */
    private BackupHooks hooks;

    /**
     * The location where the backup should be stored. If unspecified, it will be stored in the
     * default storage location. Optional.
     */
    private String storageLocation;

    /**
     * A list of volume snapshot locations where backups should be stored. If unspecified, they will
     * be stored in the default locations.
     * Optional.
     */
    private List<String> volumeSnapshotLocations;

    /*
     * Opt-in to FileSystemBackup by default.
     */
    private Boolean defaultVolumesToFsBackup = Boolean.valueOf(true);

    /**
     * OrderedResources specifies the backup order of resources of specific Kind. The map key is the Kind name and the value is a list
     * of resource names separated by commas. Each resource name has format
     * "namespace/resourcename". For cluster resources, simply use "resourcename".
     */
    private Map<String, String> orderedResources;

    /**
     * Unlike the other fields, this map has no fluent variant. It is stored and returned by
     * reference and is null until set.
     */
    private Map<String, String> toLabel;

    /**
     * Getters return the stored list itself, not a copy, so mutating the result changes this spec.
     */
    public List<String> getIncludedNamespaces() {
        return includedNamespaces;
    }

    public void setIncludedNamespaces(final List<String> includedNamespaces) {
        this.includedNamespaces = includedNamespaces;
    }

    /**
     * Fluent setters replace the reference without copying and return this, so calls chain; a
     * later add* call writes into the caller's list.
     */
    public BackupSpec includedNamespaces(final List<String> includedNamespaces) {
        this.includedNamespaces = includedNamespaces;
        return this;
    }

    /**
     * Requires includedNamespaces to be a non-null, mutable list. On a fresh spec this throws
     * NullPointerException, and on an immutable list such as List.of() it throws
     * UnsupportedOperationException.
     */
    public BackupSpec addIncludedNamespaces(final String includedNamespace) {
        this.includedNamespaces.add(includedNamespace);
        return this;
    }

    public List<String> getExcludedNamespaces() {
        return excludedNamespaces;
    }

    public void setExcludedNamespaces(final List<String> excludedNamespaces) {
        this.excludedNamespaces = excludedNamespaces;
    }

    public BackupSpec excludedNamespaces(final List<String> excludedNamespaces) {
        this.excludedNamespaces = excludedNamespaces;
        return this;
    }

    /**
     * Same precondition as addIncludedNamespaces: set excludedNamespaces to a mutable list first,
     * or this throws.
     */
    public BackupSpec addExcludedNamespaces(final String excludedNamespace) {
        this.excludedNamespaces.add(excludedNamespace);
        return this;
    }

    public List<String> getIncludedResources() {
        return includedResources;
    }

    public void setIncludedResources(final List<String> includedResources) {
        this.includedResources = includedResources;
    }

    public BackupSpec includedResources(final List<String> includedResources) {
        this.includedResources = includedResources;
        return this;
    }

    public List<String> getExcludedResources() {
        return excludedResources;
    }

    public void setExcludedResources(final List<String> excludedResources) {
        this.excludedResources = excludedResources;
    }

    public BackupSpec excludedResources(final List<String> excludedResources) {
        this.excludedResources = excludedResources;
        return this;
    }

    public V1LabelSelector getLabelSelector() {
        return labelSelector;
    }

    public void setLabelSelector(final V1LabelSelector labelSelector) {
        this.labelSelector = labelSelector;
    }

    public BackupSpec labelSelector(final V1LabelSelector labelSelector) {
        this.labelSelector = labelSelector;
        return this;
    }

    public Boolean getSnapshotVolumes() {
        return snapshotVolumes;
    }

    /**
     * A null Boolean leaves the choice unset, which is not the same as false; unboxing null throws
     * NullPointerException.
     */
    public void setSnapshotVolumes(final Boolean snapshotVolumes) {
        this.snapshotVolumes = snapshotVolumes;
    }

    public BackupSpec snapshotVolumes(final Boolean snapshotVolumes) {
        this.snapshotVolumes = snapshotVolumes;
        return this;
    }

    public String getTtl() {
        return ttl;
    }

    public void setTtl(final String ttl) {
        this.ttl = ttl;
    }

    /**
     * Named withTtl rather than ttl, unlike the other fluent setters; the duration string is
     * stored as given, without parsing or validation.
     */
    public BackupSpec withTtl(final String ttl) {
        this.ttl = ttl;
        return this;
    }

    public Boolean getIncludeClusterResources() {
        return includeClusterResources;
    }

    public void setIncludeClusterResources(final Boolean includeClusterResources) {
        this.includeClusterResources = includeClusterResources;
    }

    public BackupSpec includeClusterResources(final Boolean includeClusterResources) {
        this.includeClusterResources = includeClusterResources;
        return this;
    }

    public BackupHooks getHooks() {
        return this.hooks;
    }

    public void setHooks(final BackupHooks hooks) {
        this.hooks = hooks;
    }

    public BackupSpec hooks(final BackupHooks hooks) {
        this.hooks = hooks;
        return this;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(final String storageLocation) {
        this.storageLocation = storageLocation;
    }

    public BackupSpec storageLocation(final String storageLocation) {
        this.storageLocation = storageLocation;
        return this;
    }

    public List<String> getVolumeSnapshotLocations() {
        return volumeSnapshotLocations;
    }

    public void setVolumeSnapshotLocations(final List<String> volumeSnapshotLocations) {
        this.volumeSnapshotLocations = volumeSnapshotLocations;
    }

    public BackupSpec volumeSnapshotLocations(final List<String> volumeSnapshotLocations) {
        this.volumeSnapshotLocations = volumeSnapshotLocations;
        return this;
    }

    /**
     * Starts as true, so a spec built without touching this flag opts in to file-system backup;
     * pass false explicitly to opt out, or null to clear it.
     */
    public Boolean getDefaultVolumesToFsBackup() {
        return defaultVolumesToFsBackup;
    }

    public void setDefaultVolumesToFsBackup(final Boolean defaultVolumesToFsBackup) {
        this.defaultVolumesToFsBackup = defaultVolumesToFsBackup;
    }

    public BackupSpec defaultVolumesToFsBackup(final Boolean defaultVolumesToFsBackup) {
        this.defaultVolumesToFsBackup = defaultVolumesToFsBackup;
        return this;
    }

    public Map<String, String> getOrderedResources() {
        return this.orderedResources;
    }

    public void setOrderedResources(final Map<String, String> orderedResources) {
        this.orderedResources = orderedResources;
    }

    /**
     * Example entry: key "pods" with value "ns1/pod-a,ns1/pod-b" orders those two pods in that
     * sequence. The map is stored by reference.
     */
    public BackupSpec orderedResources(final Map<String, String> orderedResources) {
        this.orderedResources = orderedResources;
        return this;
    }

    public Map<String, String> getToLabel() {
        return this.toLabel;
    }

    public void setToLabel(final Map<String, String> toLabel) {
        this.toLabel = toLabel;
    }
}
