/*
 * Quartz job that syncs bucket data for enabled tenants, or only for tenants with remote tenants
 * when the trigger's scope is multi-site. Inside a platform context it sets the system-job and
 * store-DB contexts and reads trigger flags. It then selects the tenants and creates a task sized
 * by tenant and bucket counts. Next it saves NOT_STARTED sync records, syncs buckets, then syncs
 * tenant usage and marks the task COMPLETED or FAILED. The outer finally always clears both
 * contexts. syncBuckets and syncBucketsForTenants run a cache sync for given tenant ids.
 */
package com.vmware.voss.job;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntitySyncInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.EntitySyncConfigRepository;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.model.Task;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncScope;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantHandler;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GlobalBucketSyncJob is used to sync the buckets of the enabled tenants.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class GlobalBucketSyncJob extends AbstractSyncJob {

    private static final Logger logger = LoggerFactory.getLogger(GlobalBucketSyncJob.class);

    @Autowired
    private TenantHandler tenantHandler;

    @Autowired
    private TenantAliasService tenantAliasService;

    @Autowired
    private EntitySyncConfigRepository entitySyncConfigRepository;

    @Override
    protected void executeJob(JobExecutionContext context) throws JobExecutionException {
        platformContextExecutionManager.executeInPlatformContext(() -> {

            // Both contexts are cleared in the outer finally, including the early return for no
            // tenants, so they do not linger on the thread.
            ContextHolder.setSystemJobContext();
            ContextHolder.setStoreDBContext();
            try {

            // The flag comes from the trigger's data map and is honoured only for the exact
            // lowercase string "true"; for example "TRUE" or "yes" leaves the threshold in force.
            String isSkipSyncThreshold = context.getTrigger().getJobDataMap().getString("skipSyncThreshold");
            if (StringUtils.isNotBlank(isSkipSyncThreshold) && Boolean.TRUE.toString().equals(isSkipSyncThreshold)) {
                ContextHolder.setSkipSyncThreshold();
            }

            List<TenantInfo> tenants = listEnabledTenants();
            // Each tenant costs an admin-session lookup plus a remote-tenant query. For example,
            // if 5 tenants are enabled and 2 have remote tenants, only those 2 are synced.
            if (JobSyncScope.isMultiSite(context.getTrigger().getJobDataMap().getString("scope"))) {
                tenants = tenants.stream()
                        .filter(t -> validateHasRemoteTenant(t.getId()))
                        .collect(Collectors.toList());
                logger.info("sync for multisite tenants {}", tenants.size());
            }

            // No task is created when no tenant qualifies.
            if (CollectionUtils.isEmpty(tenants)) {
                return;
            }

            // Bucket count is summed across tenants: 3 tenants holding 10, 0 and 5 buckets give a
            // task for 3 tenants and 15 buckets.
            Task task = createTask(tenants.size(), tenants.stream().mapToLong(TenantInfo::getBucketCount).sum());
            try {
                List<EntitySyncInfo> tenantsSyncInfo = tenants.stream()
                        .map(this::getOrCreateEntitySyncInfo)
                        .collect(Collectors.toList());

                // Records are saved as NOT_STARTED before the sync begins.
                entitySyncInfoRepository.saveAll(tenantsSyncInfo);
                syncBucketsForTenantWithJob(tenants, JobSyncName.GLOBAL_BUCKET_SYNC_JOB, task);
                tenantSyncJob.syncTenantUsage(false);
            } catch (Exception e) {
                // Marking the local copy FAILED makes the finally block skip the completion
                // update.
                task.setStatus(Task.TaskStatus.FAILED);
                taskService.failTask(task.getId(), e.getMessage());
                logger.warn("Failed to sync global buckets job.", e);
            } finally {
                if (Task.TaskStatus.FAILED != task.getStatus() ) {
                    // Reloads the stored task so the completion update starts from its persisted
                    // state rather than the local copy.
                    task = taskService.getTask(task.getId());
                    task.setEndDate(new Date());
                    task.setProgress(100);
                    task.setStatus(Task.TaskStatus.COMPLETED);
                    taskService.updateTask(task);
                }
                logger.debug("GlobalBucketSyncJob completed");
            }
            } finally {
                ContextHolder.clearSystemJobContext();
                ContextHolder.clearStoreDBContext();
            }
        });
    }

    /**
     * Sync the buckets for a list of tenants.
     * @param requiredTenantIds tenant ids
     */
    public void syncBuckets(List<String> requiredTenantIds) {
        // Sets only the system-job context, not the store-DB context. syncBucketsForTenants opens
        // its own platform context inside this one.
        platformContextExecutionManager.executeInPlatformContext(() -> {
            try {
                ContextHolder.setSystemJobContext();
                syncBucketsForTenants(requiredTenantIds);
            } finally {
                ContextHolder.clearSystemJobContext();
            }
        });
    }

    /**
     * Syncs the bucket details.
     *
     * @param tenants String tenant Ids
     */
    public void syncBucketsForTenants(List<String> tenants) {
        // Sets no system-job context of its own, so callers that skip syncBuckets run the cache
        // sync without it.
        platformContextExecutionManager.executeInPlatformContext(
                () -> objectHandler.syncCache(tenants));
    }

    /**
     * True when the tenant's org admin session and alias id yield at least one remote tenant.
     */
    private boolean validateHasRemoteTenant(final String tenantId) {
        final Set<RemoteTenantInfo> remoteTenants = tenantHandler.getRemoteTenants(vCloudAdminClient
                .getAdminSessionForOrg(tenantId), tenantAliasService.getTenantAliasId(tenantId));

        return CollectionUtils.isNotEmpty(remoteTenants);
    }
}
