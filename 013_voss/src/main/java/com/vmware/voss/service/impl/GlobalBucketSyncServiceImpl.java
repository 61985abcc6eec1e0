/*
 * Runs the global bucket sync job through the Quartz-backed base class and inherits its config
 * service, job facade, repositories and trigger helpers. getSyncConfig reads the stored or default
 * config and adds live scheduler state. updateSyncNow checks that a config exists and that no sync
 * is running, then enables a trigger so a sync starts shortly. getSyncInfo lists per-entity sync
 * rows for enabled tenants only.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.data.model.EntitySyncConfig;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.model.Page;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.quartz.converter.JobSyncConfigConverter;
import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncConfig;
import com.vmware.voss.quartz.model.JobSyncEntity;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncScope;
import com.vmware.voss.quartz.service.impl.AbstractJobSyncServiceImpl;
import com.vmware.voss.quartz.util.JobSyncUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service to provide the global bucket sync.
 */
@Service
public class GlobalBucketSyncServiceImpl extends AbstractJobSyncServiceImpl {
   private static final Logger logger = LoggerFactory.getLogger(GlobalBucketSyncServiceImpl.class);
   /**
    * Start delay handed to enableTrigger for a sync-now request, so the run begins almost at once.
    */
   private static final Long DEFAULT_START_DELAY = 100L;
   private static final String SYNC_JOB_SYNC_NOW_FAILED = "SYNC_JOB_SYNC_NOW_FAILED";

   public JobSyncConfig getSyncConfig() {
      EntitySyncConfig entitySyncConfig = jobSyncConfigService.getSyncConfig(getJobName());
      if (entitySyncConfig == null) {
         // No stored config and no default means there is nothing to report; callers get null
         // rather than an exception.
         return null;
      }
      JobSyncConfig jobSyncConfig = JobSyncConfigConverter.fromPO(entitySyncConfig);
      // The next fire date and syncing flag come from the scheduler, not the database, so they
      // reflect the live trigger.
      jobSyncConfig.setNextSyncDate(getNextFireDate());
      jobSyncConfig.setSyncing(quartzJobFacade.isJobSyncing(getSupportedJob()));
      return jobSyncConfig;
   }

   public JobSyncConfig updateSyncNow() {
      EntitySyncConfig entitySyncConfig = jobSyncConfigService.getSyncConfig(getJobName());
      if (entitySyncConfig == null) {
         throw new ForbiddenException("SYNC_JOB_GET_FAILED", getJobName());
      }
      // Refuses a second sync while one is running. GLOBAL_BUCKET_SYNC_JOB is the same job
      // getSupportedJob returns.
      if (quartzJobFacade.isJobSyncing(JobSyncName.GLOBAL_BUCKET_SYNC_JOB)) {
         throw new ForbiddenException("FORBIDDEN_DUE_TO_JOB_IS_SYNCING", getJobName());
      }
      try {
         // If the job is enabled, enable the trigger with its configured interval to sync right now.
         if (Boolean.TRUE.equals(entitySyncConfig.isEnabled())) {
            // A blank scope falls back to ALL. An unknown scope name makes valueOf throw, and the
            // generic catch below wraps that.
            enableTrigger(getInterval(entitySyncConfig), DEFAULT_START_DELAY,
                  StringUtils.isBlank(entitySyncConfig.getSyncScope())
                        ? JobSyncScope.ALL
                        : JobSyncScope.valueOf(entitySyncConfig.getSyncScope()), false);
         } else {
            // The job is disabled: enable a trigger without interval that only repeats the sync-now count.
            enableTrigger(null, DEFAULT_START_DELAY,
                  JobSyncUtil.REPEAT_COUNT_WITH_SYNC_NOW,
                  StringUtils.isBlank(entitySyncConfig.getSyncScope())
                        ? JobSyncScope.ALL
                        : JobSyncScope.valueOf(entitySyncConfig.getSyncScope()), false);
         }
      } catch (ForbiddenException ex) {
         // Keeps the inner error code as a message argument under the common sync-now failure
         // code.
         throw new ForbiddenException(ex, SYNC_JOB_SYNC_NOW_FAILED, getJobName(), ex.getCode());
      } catch (Exception e) {
         throw new ForbiddenException(e, SYNC_JOB_SYNC_NOW_FAILED, getJobName(), e.getMessage());
      }
      // Unlike getSyncConfig, the next sync date and syncing flag are not filled in here.
      return JobSyncConfigConverter.fromPO(entitySyncConfig);
   }

   private long getInterval(EntitySyncConfig entitySyncConfig) {
      // Converts the stored repeat count and unit name into milliseconds; an unknown unit name
      // makes valueOf throw.
      return JobSyncUtil.getIntervalWithMills(entitySyncConfig.getRepeatInterval(),
            JobIntervalUnit.valueOf(entitySyncConfig.getIntervalUnit()));
   }

   public Page<JobSyncEntity> getSyncInfo(PageOptions pageOptions) {
      return getJobSyncEntityPage(pageOptions);
   }

   private Page<JobSyncEntity> getJobSyncEntityPage(PageOptions options) {
      // Entity ids here are tenant ids: every tenant is loaded and disabled ones are dropped. If
      // none are enabled, the page comes back empty.
      List<String> enabledTenantIdList = tenantInfoRepository.findAll().stream().filter(TenantInfo::isEnabled)
            .map(TenantInfo::getId).collect(Collectors.toList());
      return jobSyncEntityService.getJobSyncEntityPage(options, getJobName(), enabledTenantIdList);
   }

   public void addListenerAfterEnableTrigger() throws SchedulerException {
      // A SchedulerException from registering the listener propagates to the caller.
      addTriggerListener();
      logger.debug("Add the trigger listener successfully after enabling the trigger {}", getTriggerName());

   }

   public String getJobName() {
      return getSupportedJob().getJobName();
   }

   public String getTriggerName() {
      return getSupportedJob().getTriggerName();
   }

   public JobSyncName getSupportedJob() {
      // Fixes this service to one job; the job and trigger names both derive from it.
      return JobSyncName.GLOBAL_BUCKET_SYNC_JOB;
   }
}
