/*
 * Maps one row of entity_sync_config to a JPA entity that says how one job repeats on one
 * platform: whether it is enabled, its repeat interval and unit, which entities it covers, its
 * object-count threshold, and the start and end dates of its last run. The composite index on
 * job_name and platform serves lookups of one job's settings on one platform. Apart from the copy
 * made in setSpecifiedEntities, members are plain accessors without validation. Because enabled,
 * syncing, repeatInterval and threshold are boxed, callers must handle null before unboxing them.
 */
package com.vmware.voss.data.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Settings and run state of one sync job on one platform. intervalUnit and syncScope hold enum
 * names (JobIntervalUnit, JobSyncScope) as plain strings.
 */
@Entity
@Table(name = "entity_sync_config", indexes = {
        @Index(name = "idx_sync_config_job_platform", columnList = "job_name, platform")})
public class EntitySyncConfig {

    // Filled by the database identity column on insert, and there is no setter, so it stays null
    // until the entity has been persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "job_name")
    private String jobName;

    @Column
    private String platform;

    // The flags are boxed, so null means never set.
    @Column
    private Boolean enabled;

    // Read together with intervalUnit; a null value is kept as null here and is not replaced with
    // any default.
    @Column(name = "repeat_interval")
    private Integer repeatInterval;

    // Holds the enum name as free text, so nothing here checks the value against the
    // JobIntervalUnit constants before it is stored.
    @Column(name = "interval_unit")
    private String intervalUnit;

    @Column(name = "sync_scope")
    private String syncScope;

    // Entity ids synced when the scope is SPECIFIC.
    @Column(name = "specified_entities")
    private ArrayList<String> specifiedEntities;

    // Boxed flag: isSyncing returns Boolean, so writing if (config.isSyncing()) throws
    // NullPointerException when the column is null.
    @Column
    private Boolean syncing;

    // Object count threshold above which a bucket sync pauses.
    @Column
    private Integer threshold;

    @Column(name = "last_start_date")
    private Date lastStartDate;

    @Column(name = "last_end_date")
    private Date lastEndDate;

    @Column(name = "creation_date")
    private Date creationDate;

    @Column(name = "last_modified")
    private Date lastModified;

    public Long getId() {
        return id;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    // Returns Boolean, not boolean, so an unset flag comes back as null and unboxing it in a
    // condition throws NullPointerException.
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(Integer repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public String getIntervalUnit() {
        return intervalUnit;
    }

    public void setIntervalUnit(String intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    public String getSyncScope() {
        return syncScope;
    }

    public void setSyncScope(String syncScope) {
        this.syncScope = syncScope;
    }

    // Returns the stored list itself, or null when it was never set, so callers must check for
    // null before iterating.
    public List<String> getSpecifiedEntities() {
        return specifiedEntities;
    }

    // Copies the argument. A null argument clears the list.
    public void setSpecifiedEntities(List<String> specifiedEntities) {
        // The copy is the ArrayList the serialized column needs, and it detaches the entity from
        // the caller's list.
        this.specifiedEntities = specifiedEntities == null ? null : new ArrayList<>(specifiedEntities);
    }

    public Boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(Boolean syncing) {
        this.syncing = syncing;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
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

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
