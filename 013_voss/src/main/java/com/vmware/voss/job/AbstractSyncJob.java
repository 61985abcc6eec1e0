/*
 * Shared helpers for bucket-sync jobs: listing enabled tenants, logging in as the vCloud system
 * administrator, creating a bucket-sync task and preparing per-tenant sync records. A subclass
 * lists tenants, creates the task, builds and saves the sync records, then calls
 * syncBucketsForTenantWithJob. Sync records are keyed by the current platform name from
 * ContextHolder, so they must be built inside a platform context.
 */
package com.vmware.voss.job;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.model.EntitySyncInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.EntitySyncInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.quartz.model.JobSyncName;
import com.vmware.voss.quartz.model.JobSyncStatus;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AbstractSyncJob extends AbstractJob {

    @Autowired
    protected PlatformContextExecutionManagerImpl platformContextExecutionManager;

    @Autowired
    protected AppEnv env;

    @Autowired
    protected TenantInfoRepository tenantInfoRepository;

    @Autowired
    protected TenantSyncJob tenantSyncJob;

    @Autowired
    protected VCloudService vCloudService;

    @Autowired
    protected VCloudAdminClient vCloudAdminClient;

    @Autowired
    ObjectHandler objectHandler;

    @Autowired
    TaskService taskService;

    @Autowired
    EntitySyncInfoRepository entitySyncInfoRepository;

    /**
     * Deleted tenants are dropped by the repository query and disabled ones by the filter. The
     * rest are sorted by TenantInfo's own ordering. The result is empty if no tenant qualifies.
     */
    protected List<TenantInfo> listEnabledTenants() {
        return tenantInfoRepository.findByDeletedFalse()
                .stream()
                .filter(TenantInfo::isEnabled)
                .sorted(TenantInfo::compareTo)
                .collect(Collectors.toList());
    }

    protected TenantUser loginSysAdmin() {
        // A configured API token takes precedence; the sysadmin user name and password are used
        // only when there is no token.
        if (env.hasApiToken()) {
            return vCloudService.login(env.getVcdApiToken());
        }
        return vCloudService.login(env.getVcdSysadminUser(), env.getVcdSysadminPwd());
    }

    /**
     * Logs in again on each call and stores the admin as the security principal, with the session
     * token as the credential, in the current security context.
     */
    protected void setVCDProviderAuthentication() {
        final TenantUser sysadmin = loginSysAdmin();
        SecurityContextHolder.getContext()
                .setAuthentication(new UsernamePasswordAuthenticationToken(sysadmin, sysadmin.getSessionToken()));
    }

    public void syncBucketsForTenantWithJob(List<TenantInfo> tenants, JobSyncName jobSyncName, Task task) {
        platformContextExecutionManager.executeInPlatformContext(
                () -> objectHandler.syncBucketsByTenantIds(tenants, jobSyncName.getJobName(), task));
    }

    /**
     * The end date is set to the creation time here; GlobalBucketSyncJob overwrites it when it
     * marks the task completed.
     */
    protected Task createTask(long tenantNum, long bucketsNum) {
        Task task = new VCloudTaskBuilder().createBucketSyncTask(tenantNum, bucketsNum);
        TaskUser taskUser = new TaskUser(loginSysAdmin());
        task.setEndDate(new Date());
        return taskService.createTask(task, taskUser);
    }

    /**
     * Looks up the record by tenant id, the global bucket sync job name and the current platform,
     * or builds a new one. Either way it is reset to NOT_STARTED with a fresh start date, but it
     * is not saved here, so the caller must persist it.
     */
    protected EntitySyncInfo getOrCreateEntitySyncInfo(final TenantInfo tenantInfo) {
        final EntitySyncInfo entitySyncInfo = entitySyncInfoRepository.findOneByEntityIdAndJobNameAndPlatform(
                tenantInfo.getId(), JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName(),
                ContextHolder.getPlatformName()).orElse(createEntitySyncInfo(tenantInfo));

        entitySyncInfo.setSyncStatus(JobSyncStatus.NOT_STARTED.name());
        entitySyncInfo.setLastStartDate(new Date());

        return entitySyncInfo;
    }

    /**
     * New record of type TENANT, keyed the same way as the lookup above, so a later lookup finds
     * it once it is saved.
     */
    protected EntitySyncInfo createEntitySyncInfo(final TenantInfo tenantInfo) {
        return new EntitySyncInfo(tenantInfo.getId(), tenantInfo.getName(), EntitySyncInfo.EntityType.TENANT,
                JobSyncName.GLOBAL_BUCKET_SYNC_JOB.getJobName(), ContextHolder.getPlatformName());
    }
}
