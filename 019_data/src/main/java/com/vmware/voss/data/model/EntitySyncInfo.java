package com.vmware.voss.data.model;

import com.vmware.voss.quartz.model.JobSyncEntityTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Sync state of one entity, such as a tenant, for one job on one platform. syncStatus holds a
 * JobSyncStatus name, and the tags carry the job metrics as key/value pairs.
 */
@Entity
@Table(name = "entity_sync_info", indexes = {
        @Index(name = "idx_sync_info_job_platform", columnList = "job_name, platform, entity_id")})
public class EntitySyncInfo {

    /**
     * Kind of entity a sync record belongs to. Stored by constant name.
     */
    public enum EntityType {
        TENANT
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "entity_id")
    private String entityId;

    @Column(name = "entity_name")
    private String entityName;

    @Enumerated(EnumType.STRING)
    @Column(name = "entity_type")
    private EntityType entityType;

    @Column(name = "job_name")
    private String jobName;

    @Column
    private String platform;

    @Column(name = "sync_status")
    private String syncStatus;

    // Tracking id of the last run, kept for log lookup.
    @Column(name = "track_id")
    private String trackId;

    // Stored as a serialized list, so the tag class must be Serializable.
    @Column
    private ArrayList<JobSyncEntityTag> tags;

    @Column(name = "last_start_date")
    private Date lastStartDate;

    @Column(name = "last_end_date")
    private Date lastEndDate;

    public EntitySyncInfo() {
    }

    public EntitySyncInfo(String entityId, String entityName, EntityType entityType, String jobName,
            String platform) {
        this.entityId = entityId;
        this.entityName = entityName;
        this.entityType = entityType;
        this.jobName = jobName;
        this.platform = platform;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public List<JobSyncEntityTag> getTags() {
        return tags;
    }

    // Copies the argument. A null argument clears the tags.
    public void setTags(List<JobSyncEntityTag> tags) {
        this.tags = tags == null ? null : new ArrayList<>(tags);
    }

    public Date getLastStartDate() {
        return lastStartDate;
    }

    public void setLastStartDate(Date lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    public Date getLastEndDate() {
        return lastEndDate;
    }

    public void setLastEndDate(Date lastEndDate) {
        this.lastEndDate = lastEndDate;
    }
}
