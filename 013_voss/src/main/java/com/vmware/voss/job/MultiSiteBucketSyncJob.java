/*
 * Runs a Quartz job, never concurrently and under the platform context, that syncs buckets for
 * enabled tenants having at least one remote tenant. It skips the whole run when the global bucket
 * sync job is enabled for this platform with an interval no longer than this job's repeat
 * interval. Otherwise it sets the system job context, filters the tenants and syncs their buckets.
 * Its finally block then clears the context and syncs tenant usage.
 */
package com.vmware.voss.job;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntitySyncConfig;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.EntitySyncConfigRepository;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.quartz.model.JobIntervalUnit;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.property.SchedulersProperty;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantHandler;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class MultiSiteBucketSyncJob extends AbstractSyncJob {

   private static final Logger logger = LoggerFactory.getLogger(MultiSiteBucketSyncJob.class);

   @Autowired
   private TenantHandler tenantHandler;

   @Autowired
   private TenantAliasService tenantAliasService;

   @Autowired
   private EntitySyncConfigRepository entitySyncConfigRepository;

   @Autowired
   private SchedulersProperty schedulersProperty;

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {

      platformContextExecutionManager.executeInPlatformContext(() -> {
         // A skip returns before the try, so neither the context clearing nor the usage sync runs.
         if (validateMultiSiteSkipCondition()) {
            logger.debug("MultiSiteBucketSyncJob does not be executed, since the globalBucketSyncJob is enabled "
                  + "and its interval is less than the max repeat interval.");
            return;
         }
         try {
            ContextHolder.setSystemJobContext();
            List<TenantInfo> tenants = listEnabledTenants();
            // Each tenant costs one remote-tenant lookup.
            tenants = tenants.stream().filter(t -> validateHasRemoteTenant(t.getId())).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(tenants)) {
               // Returning here still runs the finally block, so usage is synced even when no
               // tenant needs a bucket sync.
               return;
            }
            syncBucketsForTenantWithJob(tenants, JobSyncName.MULTI_SITE_BUCKET_SYNC_JOB, null);
         } finally {
            ContextHolder.clearSystemJobContext();
            logger.debug("MultiSiteBucketSyncJob completed");
            tenantSyncJob.syncTenantUsage(false);
         }
      });
   }

   /**
    * If the globalBucket-sync-job is enabled and it's interval less than the max-repeat-interval, return true.
    */
   private boolean validateMultiSiteSkipCondition() {
      // No config row for the global job, or a disabled one, means this job runs.
      Optional<EntitySyncConfig> entitySyncConfig =
            entitySyncConfigRepository.findOneByJobNameAndPlatform(
                  JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName(), ContextHolder.getPlatformName());
      return entitySyncConfig.isPresent() && entitySyncConfig.get().isEnabled() &&
            !validateExceedMaxRepeatInterval(entitySyncConfig.get());
   }

   /**
    * True when the global job's interval, converted by JobSyncUtil, exceeds this job's trigger
    * repeat interval, or the configured fallback when no trigger is found. Example: a fallback of
    * 600000 and a global interval converting to 300000 give false, so the caller skips.
    * JobIntervalUnit.valueOf throws IllegalArgumentException on an unknown unit string.
    */
   private boolean validateExceedMaxRepeatInterval(EntitySyncConfig entitySyncConfig) {
      JobIntervalUnit unit = JobIntervalUnit.valueOf(entitySyncConfig.getIntervalUnit());
      SimpleTrigger trigger = schedulersProperty.getTriggerByJobName(JobSyncName.MULTI_SITE_BUCKET_SYNC_JOB.getJobName());
      long maxRepeatInterval = trigger == null ? env.getMultiSiteMaxRepeatInterval()
            : trigger.getRepeatInterval();

      return JobSyncUtil.getIntervalWithMills(entitySyncConfig.getRepeatInterval(), unit) > maxRepeatInterval;
   }

   /**
    * True when the tenant has any remote tenant, looked up with an admin session for the tenant's
    * org and its alias ID.
    */
   private boolean validateHasRemoteTenant(String tenantId) {
      Set<RemoteTenantInfo> remoteTenants =
            tenantHandler.getRemoteTenants(vCloudAdminClient.getAdminSessionForOrg(tenantId),
                  tenantAliasService.getTenantAliasId(tenantId));
      return CollectionUtils.isNotEmpty(remoteTenants);
   }

}
