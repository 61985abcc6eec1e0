/*
 * Holds a Kubernetes backup's metadata, spec, status and a free-form vendor extension map, and
 * renders them as a one-line summary for logs. toString reads from metadata and spec, and prints
 * each part only when it is non-null.
 */
package com.vmware.voss.model.k8s;

import java.util.HashMap;
import java.util.Map;

public class Backup {
    MetaData metadata;
    BackupSpec spec;
    BackupStatus status;

    /**
     * Vendor specific backup extension
     */
    Map<String, Object> extension;

    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public BackupSpec getSpec() {
        return spec;
    }

    public void setSpec(BackupSpec spec) {
        this.spec = spec;
    }

    public BackupStatus getStatus() {
        return status;
    }

    public void setStatus(BackupStatus status) {
        this.status = status;
    }

    /**
     * Creates and stores an empty HashMap on first call, so callers never get null and entries
     * they put persist on this object.
     */
    public Map<String, Object> getExtension() {
        if (extension == null) {
            extension = new HashMap<>();
        }
        return extension;
    }

    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }

    @Override
    public String toString() {
        // With metadata named b1 and no spec the result is "Name:b1; "; with both metadata and
        // spec absent the result is the empty string.
        StringBuilder sb = new StringBuilder();
        if (metadata != null) {
            sb.append("Name:").append(metadata.getName()).append("; ");
        }
        // StringBuilder appends each null spec value as the text null, so a missing TTL or list
        // prints as null rather than failing.
        if (spec != null) {
            // A null status prints as null. status is printed only in this branch.
            sb.append("TTL:").append(spec.getTtl())
                    .append("; Status:").append(status == null ? null : status.getPhase())
                    .append("; IncludedNamespaces:").append(spec.getIncludedNamespaces())
                    .append("; ExcludedNamespaces:").append(spec.getExcludedNamespaces())
                    .append("; IncludedResources:").append(spec.getIncludedResources())
                    .append("; ExcludedResources:").append(spec.getExcludedResources())
                    .append("; Label:").append(spec.getLabelSelector())
                    .append("; IncludedClusterResources:").append(spec.getIncludeClusterResources())
                    .append("; OrderResources:").append(spec.getOrderedResources())
                    .append("; SnapshotPVs:").append(spec.getSnapshotVolumes())
                    .append("; advancedOptions:").append(spec.getAdvancedOptions())
                    .append("; StorageLocation:").append(spec.getStorageLocation());
        }
        return sb.toString();
    }

}
