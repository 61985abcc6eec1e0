package com.vmware.voss.model.k8s;

/**
 * Backup schedule of a protected cluster as exchanged with API clients. The spec schedule reads
 * "&lt;days&gt;d&lt;hour&gt;:&lt;minute&gt;", e.g. "1d18:15".
 */
public class Schedule {
    MetaData metadata;
    ScheduleSpec spec;
    ScheduleStatus status;

    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }

    public ScheduleSpec getSpec() {
        return spec;
    }

    public void setSpec(ScheduleSpec spec) {
        this.spec = spec;
    }

    public ScheduleStatus getStatus() {
        return status;
    }

    public void setStatus(ScheduleStatus status) {
        this.status = status;
    }
}
