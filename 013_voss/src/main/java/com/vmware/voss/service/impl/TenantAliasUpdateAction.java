/*
 * Task action that applies a tenant alias change in two steps: it clears cached user data for the
 * organization's platform user mappings, then resynchronizes that tenant. When vCloud syncing is
 * on, progress is incremented after each step and the task is completed after the resync.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.job.GlobalUserCacheCleaner;
import com.vmware.voss.job.SingleTenantSyncWorker;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.service.TaskService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class TenantAliasUpdateAction extends AbstractVCDTaskAction<String> {
   private static final Logger logger = LoggerFactory.getLogger(TenantAliasUpdateAction.class);

   /**
    * Taken from the task's tenant, while the superclass receives the task user's tenant id.
    */
   private String orgId;
   private SingleTenantSyncWorker tenantReSync;
   private GlobalUserCacheCleaner cacheCleaner;
   private PlatformUserMappingRepository mappingRepository;
   private boolean syncToVcd;

   public TenantAliasUpdateAction(TaskService taskService, TaskUser taskUser, Task task,
                                  PlatformUserMappingRepository mappingRepository,
                                  SingleTenantSyncWorker tenantReSync,
                                  GlobalUserCacheCleaner cacheCleaner) {
      this(taskService, taskUser, task, mappingRepository, tenantReSync, cacheCleaner, true);
   }

   public TenantAliasUpdateAction(TaskService taskService, TaskUser taskUser, Task task,
                                  PlatformUserMappingRepository mappingRepository,
                                  SingleTenantSyncWorker tenantReSync,
                                  GlobalUserCacheCleaner cacheCleaner,
                                  boolean syncToVcd) {
      // The five-argument-plus constructor above defaults syncToVcd to true.
      super(taskService, taskUser.getTenantId(), task);
      this.orgId = task.getTenant();
      this.tenantReSync = tenantReSync;
      this.cacheCleaner = cacheCleaner;
      this.mappingRepository = mappingRepository;
      this.syncToVcd = syncToVcd;
   }

   /**
    * The range arguments are ignored; the cache is cleared before the resync, and the result is
    * always an empty list.
    */
   public List<String> run(int from, int to) {
      this.cleanCache();
      this.setTenantReSync();
      return Collections.emptyList();
   }

   @Transactional
   public void cleanCache() {
      logger.debug("Start cleaning cache for the tenant alias mapping.");
      // Clears cached entries for every user mapping that belongs to the organization.
      cacheCleaner.execute(mappingRepository.findAllByTenantId(orgId));
      if (syncToVcd) {
         incrementTaskProgress(true);
      }
      logger.debug("Completed cleaning cache for the tenant alias mapping.");
   }

   @Transactional
   public void setTenantReSync() {
      if (logger.isDebugEnabled()) {
         logger.debug("Start synchronizing tenant: {}", orgId);
      }
      tenantReSync.resyncTenant(orgId);
      // Progress is reported and the task completed only when syncing to vCloud.
      if (syncToVcd) {
         incrementTaskProgress(true);
         completeTaskProgress();
      }
      logger.debug("Completed updating the tenant alias mapping.");
   }

}
