/*
 * Reads and writes sync configurations for scheduled jobs, one row per job name and platform name.
 * When no row exists, a default is built from the job's configured SimpleTrigger. That default is
 * disabled, hourly-based, with scope ALL and threshold 1. fillSyncConfigWithEntity merges incoming
 * values over the stored or default config without saving. createOrUpdateSyncConfig merges and
 * saves. computeStartDelayFromDb works out how long to wait before the next run from the stored
 * last end date.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntitySyncConfig;
import com.vmware.voss.data.repository.EntitySyncConfigRepository;
import com.vmware.voss.quartz.converter.JobSyncConfigConverter;
import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncScope;
import com.vmware.voss.quartz.property.SchedulersProperty;
import com.vmware.voss.quartz.service.JobSyncConfigService;
import com.vmware.voss.quartz.util.JobSyncUtil;

import java.util.Date;
import java.util.Optional;

import org.quartz.SimpleTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The JobSyncConfigService is used to get the synchronized configuration, update or create new synchronized configuration.
 */
@Service
public class JobSyncConfigServiceImpl implements JobSyncConfigService {
   private static final Logger logger = LoggerFactory.getLogger(JobSyncConfigServiceImpl.class);
   @Autowired
   protected EntitySyncConfigRepository repository;

   @Autowired
   private SchedulersProperty schedulersProperty;

   private JobSyncConfig getDefaultConfig(String jobName) {
      SimpleTrigger simpleTrigger = schedulersProperty.getTriggerByJobName(jobName);
      // Jobs without a configured trigger have no default, so null is returned.
      if (simpleTrigger == null) {
         return null;
      }
      JobSyncConfig config = new JobSyncConfig();
      config.setSyncScope(JobSyncScope.ALL);
      config.setThreshold(1);
      config.setJobSyncName(JobSyncName.findByJobName(simpleTrigger.getJobKey().getName()));
      // Integer division truncates: a repeat interval of 1.5 H units becomes 1, and less than one
      // unit becomes 0.
      config.setInterval((int) (simpleTrigger.getRepeatInterval() / JobIntervalUnit.H.getValueSwitchToMills()));
      config.setIntervalUnit(JobIntervalUnit.H);
      config.setEnabled(false);
      config.setCreationDate(simpleTrigger.getStartTime());
      //set the last modified date the previous fire date.
      config.setLastModified(simpleTrigger.getPreviousFireTime());
      config.setPlatform(ContextHolder.getPlatformName());

      return config;
   }

   @Override
   public EntitySyncConfig getSyncConfig(String jobName) {
      Optional<EntitySyncConfig> entitySyncConfigFromDB = getSyncConfigFromDB(jobName);
      // A stored row always wins; the trigger-based default is only used when none exists.
      return entitySyncConfigFromDB
            .orElseGet(() -> JobSyncConfigConverter.toPO(getDefaultConfig(jobName)));
   }

   /**
    * Get JobSyncConfig from database.
    *
    * @param jobName The jobSyncName name
    * @return The result of checking records for jobName
    */
   public Optional<EntitySyncConfig> getSyncConfigFromDB(String jobName) {
      // The platform name comes from ContextHolder, so each platform keeps its own row for the
      // same job.
      return repository.findOneByJobNameAndPlatform(jobName, ContextHolder.getPlatformName());
   }

   /**
    * Fill JobSyncConfig with EntitySyncConfig.
    *
    * @param jobName The jobSyncName name
    * @param syncConfig the sync config.
    */
   public void fillSyncConfigWithEntity(String jobName, JobSyncConfig syncConfig) {
      EntitySyncConfig entitySyncConfig = getSyncConfig(jobName);
      if (entitySyncConfig == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("The synchronized configuration of job name {} from DB and YAML file is empty", jobName);
         }
         // With no stored or default config there is nothing to merge, and syncConfig is left
         // untouched.
         return;
      }
      entitySyncConfig.setLastModified(new Date());
      // Interval, unit and enabled keep their stored values when the incoming value is null.
      // Syncing, last start date and threshold are always overwritten, even with null.
      entitySyncConfig.setRepeatInterval(
                  Optional.ofNullable(syncConfig.getInterval()).orElse(entitySyncConfig.getRepeatInterval()));
      entitySyncConfig.setIntervalUnit(
              syncConfig.getIntervalUnit() == null ? entitySyncConfig.getIntervalUnit() : syncConfig.getIntervalUnit().name());
      entitySyncConfig.setEnabled(Optional.ofNullable(syncConfig.isEnabled()).orElse(entitySyncConfig.isEnabled()));
      entitySyncConfig.setPlatform(ContextHolder.getPlatformName());
      entitySyncConfig.setSyncing(syncConfig.isSyncing());
      entitySyncConfig.setLastStartDate(syncConfig.getLastStartDate());
      // A null scope is stored as ALL rather than kept from the stored row.
      entitySyncConfig
            .setSyncScope(syncConfig.getSyncScope() == null ? JobSyncScope.ALL.name() : syncConfig.getSyncScope().name());
      entitySyncConfig.setThreshold(syncConfig.getThreshold());
      // The entity is changed in memory only; nothing here saves it.
      JobSyncConfigConverter.populateConfig(entitySyncConfig, syncConfig);
   }

   @Transactional
   public boolean createOrUpdateSyncConfig(JobSyncConfig config, boolean forceFill) {
      String jobName = config.getJobSyncName().getJobName();
      EntitySyncConfig entitySyncConfigOld;
      // forceFill starts from the trigger default when no row exists; otherwise an empty entity is
      // the base.
      if (forceFill) {
         entitySyncConfigOld = getSyncConfig(jobName);
      } else {
         entitySyncConfigOld = getSyncConfigFromDB(jobName).orElseGet(EntitySyncConfig::new);
      }
      EntitySyncConfig entitySyncConfig = JobSyncConfigConverter.populateEntityWithSyncConfig(entitySyncConfigOld, config);
      // Flushed at once so the change reaches the database inside this transaction. A runtime
      // failure rolls it back instead of returning false.
      repository.saveAndFlush(entitySyncConfig);
      return true;
   }

   public Long computeStartDelayFromDb(String jobName, Long intervalNew) {
      Optional<EntitySyncConfig> config = getSyncConfigFromDB(jobName);
      if (!config.isPresent()) {
         if (logger.isDebugEnabled()) {
            logger.debug("The synchronized configuration of job name {} from DB and YAML file is empty", jobName);
         }
         // Unlike getSyncConfig, no trigger default is used here; a missing row yields null.
         return null;
      }
      // The cast widens the repeat count to long before multiplying, so the millisecond product is
      // computed in long arithmetic.
      long interval = (intervalNew == null) ? (long) config.get().getRepeatInterval()
            * JobIntervalUnit.valueOf(config.get().getIntervalUnit()).getValueSwitchToMills() : intervalNew;
      long startDelay = config
            .map(entitySyncConfig -> computeStartDelay(entitySyncConfig.getLastEndDate(), interval))
            .orElse(interval);
      return JobSyncUtil.getValidStartDelay(startDelay);
   }

   private long computeStartDelay(Date lastEndDate, long intervalNew) {
      Date lastEndTime = (lastEndDate == null) ? new Date() : lastEndDate;
      // Remaining time until the next run. Example: last end 10 minutes ago with a 60-minute
      // interval gives 50 minutes. If the last end is older than one interval, the result is
      // negative. A null last end counts as now, giving about one full interval.
      return lastEndTime.getTime() - System.currentTimeMillis() + intervalNew;
   }
}
