package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.model.JobSyncStatus;

import java.util.Date;

/**
 * Result of the global bucket sync for one tenant (the entity), as listed by the sync result API.
 * Filter and sort run against the stored sync records, so only the fields named the same there
 * are offered. The tracking id is set only for a failed sync. Null fields are left out of the
 * JSON.
 */
@DataType(value = "jobSyncEntity",
        filterProperties = {"entityName", "syncStatus"},
        sortableProperties = {"entityName", "syncStatus"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GlobalBucketSyncInfo extends JobSyncEntity {

    private String entityName;
    private JobSyncStatus syncStatus;
    private GlobalBucketSyncMetrics globalBucketSyncMetrics;
    private String trackingId;
    private Date lastSyncStartDate;
    private Date lastSyncEndDate;
    /**
     * Why the sync paused for some buckets; empty when it did not.
     */
    private String message;

    public GlobalBucketSyncInfo() {
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public JobSyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(JobSyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public GlobalBucketSyncMetrics getGlobalBucketSyncMetrics() {
        return globalBucketSyncMetrics;
    }

    public void setGlobalBucketSyncMetrics(GlobalBucketSyncMetrics globalBucketSyncMetrics) {
        this.globalBucketSyncMetrics = globalBucketSyncMetrics;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public Date getLastSyncStartDate() {
        return lastSyncStartDate;
    }

    public void setLastSyncStartDate(Date lastSyncStartDate) {
        this.lastSyncStartDate = lastSyncStartDate;
    }

    public Date getLastSyncEndDate() {
        return lastSyncEndDate;
    }

    public void setLastSyncEndDate(Date lastSyncEndDate) {
        this.lastSyncEndDate = lastSyncEndDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
