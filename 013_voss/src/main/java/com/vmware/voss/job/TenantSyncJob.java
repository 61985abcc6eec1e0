/*
 * Keeps tenant records in step with the platform and stores each tenant's storage usage: used
 * bytes, object count and bucket count. Quartz drives executeJob, which calls
 * tenantService.syncAll on every run, and also runs the user sync job and a full usage sync while
 * the static init flag is set. The three syncTenantUsage overloads each choose a set of tenant
 * records. They pass those records, with one fetched list of storage tenants, to a
 * TenantUsageSyncTask that SyncTasks runs. For each onboarded tenant the task reads its usage from
 * platformService, re-reads the record and saves the counts.
 */
package com.vmware.voss.job;

import com.vmware.voss.AppEnv;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.ReturnAction;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.VCloudService;
import com.vmware.voss.service.sync.SyncTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class TenantSyncJob extends AbstractJob {
    
    private static final Logger logger = LoggerFactory.getLogger(TenantSyncJob.class);
    @Autowired
    AppEnv env;
    
    @Autowired
    TenantService tenantService;
    
    @Autowired
    UserSyncJob userSyncJob;

    @Autowired
    GlobalBucketSyncJob globalBucketsSyncJob;
    
    @Autowired
    PlatformContextExecutionManagerImpl platformContextExecutionManager;
    
    @Autowired
    VCloudService vCloudService;
    
    @Autowired
    TenantInfoRepository tenantRepository;
    
    @Autowired
    PlatformService platformService;
    
    @Autowired
    TenantAliasService tenantAliasService;
    
    /**
     * Stays true until an executeJob run gets through syncAll, the user sync and the usage sync;
     * if any of them throws, the next run repeats the initial work. Static: Quartz makes a new
     * job object for every run.
     */
    private static boolean init = true;
    
    @Override
    protected void executeJob(JobExecutionContext context) throws JobExecutionException {
        
        // syncAll gets the same init flag and runs before the user and usage syncs of the same
        // run.
        platformContextExecutionManager.executeInPlatformContext(()->tenantService.syncAll(
                        env.updateMetadataForOrgsOnVcd(), init));       
        
        if(init) {
            userSyncJob.execute(context);
            // This is the only place the full usage sync starts; passing init as true includes
            // disabled tenants and zeroes those with no storage tenant.
            syncTenantUsage(init);
            init = false;
        }
        
        logger.debug("Complete syncing tenant status.");
    }

    public void syncTenantUsage(boolean init) {        
        platformContextExecutionManager.executeInPlatformContext(()->{            
            logger.debug("Start syncing tenant usage job...");
            
            List<TenantInfo> ossTenants = tenantRepository.findByDeletedFalse().stream().filter(t ->
                        !t.inPurging() && //ignore checking capacity usage for tenants who are in purging process
                        (init || t.isEnabled()) //disabled tenants are only updated on the initial run
                    ).collect(Collectors.toList());
            
            // The storage tenant list is fetched once and shared by every batch; the end index
            // ossTenants.size() is safe because doAction clamps it.
            SyncTasks.run(new SyncTasks.SyncTask<>(0, ossTenants.size(), 
                    new TenantUsageSyncTask(ossTenants, platformService.listStorageTenants(), init)));
            
            logger.debug("End syncing tenant usage job...");

        });       
    }
    
    //sync the usage of the given tenant
    public void syncTenantUsage(String tenantId) {
        // An unknown id does nothing. The record is used whatever its deleted, purging or enabled
        // state. Since init is false here, a tenant with no storage tenant keeps its stored
        // counts.
        platformContextExecutionManager.executeInPlatformContext(()->
            tenantRepository.findById(tenantId).ifPresent(t->  
                    SyncTasks.run(new SyncTasks.SyncTask<>(0, 1, 
                    new TenantUsageSyncTask(Collections.singletonList(t), platformService.listStorageTenants())))
                )
        );       
    }

    //sync the usage of given tenant aliases
    public void syncTenantUsage(List<EntityAliasInfo> aliasInfos) {
        
        List<String> tenantIds = aliasInfos.stream().map(EntityAliasInfo::getOrgId).collect(Collectors.toList());
        // Returning here skips the repository and platform calls when no aliases are given.
        if(CollectionUtils.isEmpty(tenantIds)) {
            return;
        }
        
        // Ids that findAllById does not find are left out, and deleted records are filtered away
        // before the task is built.
        List<TenantInfo> tenantInfoList = tenantRepository.findAllById(tenantIds).stream()
            .filter(t->!t.isDeleted())
            .collect(Collectors.toList());
        
        if(!CollectionUtils.isEmpty(tenantInfoList)) {
            SyncTasks.run(new SyncTasks.SyncTask<>(0, tenantInfoList.size(), 
                    new TenantUsageSyncTask(tenantInfoList, platformService.listStorageTenants())));
        }
    }

    
    /**
     * Handles one index range of the tenant list and returns the names of the tenants whose usage
     * was saved.
     */
    class TenantUsageSyncTask implements ReturnAction<String>{
        
        private List<TenantInfo> tenants;
        private List<StorageTenant> storageTenants;
        /**
         * Stays false with the two-argument constructor, so tenants with no storage tenant are
         * left untouched.
         */
        private boolean init = false;
        
        public TenantUsageSyncTask(List<TenantInfo> ossTenants, List<StorageTenant> storageTenants) {
            this.tenants = ossTenants;
            this.storageTenants = storageTenants;
        }

        public TenantUsageSyncTask(List<TenantInfo> ossTenants, List<StorageTenant> storageTenants, boolean init) {
            this.tenants = ossTenants;
            this.storageTenants = storageTenants;
            this.init = init;
        }

        @Override
        public List<String> doAction(int fromIndex, int toIndex) {
            
            logger.debug("Executing tenant usage sync task from index {} to {}, by {}", 
                    fromIndex, toIndex,  Thread.currentThread().getName());
            
            List<String> result = new ArrayList<>();
            
            // hasStorageTenant compares each tenant's alias id against these group ids.
            List<String> storageTenantIds = storageTenants.stream().
                    map(StorageTenant::getGroupId).collect(Collectors.toList());
            // toIndex is treated as inclusive, and the clamp keeps subList in range when toIndex
            // equals the list size. For example, with 5 tenants and range 0..5, min(5, 6) = 5, so
            // subList(0, 5) covers all five.
            int toIndexExcluded = Math.min(tenants.size(), toIndex+1);
            
            tenants.subList(fromIndex, toIndexExcluded).forEach(t->{
                if(hasStorageTenant(t, storageTenantIds)) {
                    // The catch stops one tenant's failed usage read or save from halting the rest
                    // of the range; that tenant's name is not added to the result.
                    try {
                        CommonUsage usage = platformService.getTenantUsage(Tenant.fromId(t.getId()));
                        setUsageToTenant(usage, t, result);
                        if(logger.isDebugEnabled()) {
                            logger.debug("Set usage of tenant {}|{} for {} buckets, {} objects and {} used-bytes.", 
                                    t.getName(), t.getId(), usage.getBucketCount(), usage.getObjectCount(), usage.getUsedBytes());
                        }
                    }catch(Exception e) {
                        logger.error("Failed to sync tenant usage for: {}", t.getId(), e);
                    }
                }else if(init) {
                    // On the initial run, a tenant with no storage tenant on this platform gets
                    // zero usage stored in place of whatever counts it held.
                    setUsageToTenant(CommonUsage.fromZero(UsageScope.TENANT), t, result);
                    if(logger.isDebugEnabled()) {
                        logger.debug("Set usage of tenant {}|{} to zeros since the tenant is not onboard for platform {}.", 
                                t.getName(), t.getId(), ContextHolder.getPlatformName());
                    }
                }
            });
            
            return result;
            
        }

        /**
         * Only the id of the passed record is used. The counts go onto a fresh copy from the
         * repository, so changes made during the sync, such as to the enabled status, are not
         * overwritten. A record that has vanished is skipped and its name is not returned.
         */
        private void setUsageToTenant(CommonUsage usage, TenantInfo t, List<String> result) {
            String tenantId = t.getId();
            /*
             * Refresh again from DB, in case the status is changed during sync
             */
            t = tenantRepository.findById(tenantId).orElse(null);
            
            if(t == null) {
                logger.debug("Skip to set the usage of tenant: {}, since the tenant is not accessible from DB.", tenantId);
                return;
            }
            
            if(logger.isDebugEnabled()) {
                logger.debug("Retrieve again from DB to get the status: {} of tenant: {}.",  (t.isEnabled()), tenantId);
            }

            t.setUsedBytes(usage.getUsedBytes());
            t.setObjectCount(usage.getObjectCount());
            t.setBucketCount(usage.getBucketCount());
            tenantRepository.save(t);

            result.add(t.getName());
        }

        /**
         * A tenant counts as onboarded when the alias id that tenantAliasService returns for its
         * id appears among the storage tenants' group ids.
         */
        private boolean hasStorageTenant(TenantInfo t, List<String> storageTenants) {
            String storageTenantId = tenantAliasService.getTenantAliasId(t.getId());
            return storageTenants.contains(storageTenantId);
        }

    }
}
