package com.vmware.voss.quartz.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * Configuration and run state of a sync job on one platform: whether it is scheduled, how often
 * (interval in intervalUnit), which entities it covers, and when it last ran. enabled, interval
 * and threshold are wrappers so that a null means "not given" in a partial update. Null fields are
 * left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobSyncConfig {

   private Long id;
   private JobSyncName jobSyncName;
   private Boolean enabled;
   private Integer interval;
   private JobIntervalUnit intervalUnit;
   private JobSyncScope syncScope;
   /**
    * Only used with the SPECIFIC scope.
    */
   private List<JobSyncEntity> specifiedEntities;
   private boolean syncing;
   /**
    * Object-count threshold above which a bucket's sync is paused.
    */
   private Integer threshold;
   private String platform;
   private Date lastStartDate;
   private Date lastEndDate;
   /**
    * When the scheduler fires the job next; not stored.
    */
   private Date nextSyncDate;
   private Date creationDate;
   private Date lastModified;

   public JobSyncConfig() {
   }

   /**
    * Run-state update: marks the job as syncing or not, with the start or end date of the run.
    */
   public JobSyncConfig(JobSyncName jobSyncName, boolean syncing, Date lastStartDate, Date lastEndDate) {
      this.jobSyncName = jobSyncName;
      this.syncing = syncing;
      this.lastStartDate = lastStartDate;
      this.lastEndDate = lastEndDate;
   }

   public Long getId() {
      return id;
   }

   public void setId(Long id) {
      this.id = id;
   }

   public JobSyncName getJobSyncName() {
      return jobSyncName;
   }

   public void setJobSyncName(JobSyncName jobSyncName) {
      this.jobSyncName = jobSyncName;
   }

   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   public Integer getInterval() {
      return interval;
   }

   public void setInterval(Integer interval) {
      this.interval = interval;
   }

   public JobIntervalUnit getIntervalUnit() {
      return intervalUnit;
   }

   public void setIntervalUnit(JobIntervalUnit intervalUnit) {
      this.intervalUnit = intervalUnit;
   }

   public JobSyncScope getSyncScope() {
      return syncScope;
   }

   public void setSyncScope(JobSyncScope syncScope) {
      this.syncScope = syncScope;
   }

   public List<JobSyncEntity> getSpecifiedEntities() {
      return specifiedEntities;
   }

   public void setSpecifiedEntities(List<JobSyncEntity> specifiedEntities) {
      this.specifiedEntities = specifiedEntities;
   }

   public boolean isSyncing() {
      return syncing;
   }

   public void setSyncing(boolean syncing) {
      this.syncing = syncing;
   }

   public Integer getThreshold() {
      return threshold;
   }

   public void setThreshold(Integer threshold) {
      this.threshold = threshold;
   }

   public String getPlatform() {
      return platform;
   }

   public void setPlatform(String platform) {
      this.platform = platform;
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

   public Date getNextSyncDate() {
      return nextSyncDate;
   }

   public void setNextSyncDate(Date nextSyncDate) {
      this.nextSyncDate = nextSyncDate;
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
