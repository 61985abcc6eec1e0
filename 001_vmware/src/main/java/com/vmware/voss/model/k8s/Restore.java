/*
 * Holds a restore's metadata, spec and status, and gives a one-line summary for logs.
 */
package com.vmware.voss.model.k8s;

public class Restore {
    MetaData metadata;
    RestoreSpec spec;
    RestoreStatus status;


    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public RestoreSpec getSpec() {
        return spec;
    }

    public void setSpec(RestoreSpec spec) {
        this.spec = spec;
    }

    public RestoreStatus getStatus() {
        return status;
    }

    public void setStatus(RestoreStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints the metadata name and the spec fields, and status never appears. With spec
        // absent, only the name part is produced, or the empty string if metadata is also absent.
        StringBuilder sb = new StringBuilder();
        if (metadata != null) {
            sb.append("Name:").append(metadata.getName()).append("; ");
        }
        if (spec != null) {
            sb.append("FromBackupName:").append(spec.getBackupName())
                    .append("; AdvancedOptions:").append(spec.getAdvancedOptions())
                    .append("; ScheduleName:").append(spec.getScheduleName())
                    .append("; RestorePVs:").append(spec.getRestorePVs());
        }
        return sb.toString();
    }
}
