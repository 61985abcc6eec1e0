/*
 * For a set of tenant ids given at creation, plus every tenant id found in TENANT-type alias
 * records, this task action clears cached user mappings and then re-syncs each tenant in turn,
 * reporting progress on the inherited task. run calls cleanCache before setTenantsReSync. The
 * tenants set is state shared by both steps and is enlarged by the second, so the cache clean
 * covers only the ids passed in. Neither step returns data, so run always yields an empty list.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.EntityAliasRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.job.GlobalUserCacheCleaner;
import com.vmware.voss.job.SingleTenantSyncWorker;
import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.service.TaskService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Update the tenant key since the alias of tenant has been changed.
 * @see: EntityAliasInfo, AliasType#TENANT
 */
public class TenantAliasesUpdateAction extends AbstractVCDTaskAction<String> {
   private static final Logger logger = LoggerFactory.getLogger(TenantAliasesUpdateAction.class);
   private Set<String> tenants;
   private EntityAliasRepository repository;
   private SingleTenantSyncWorker tenantReSync;
   private GlobalUserCacheCleaner cacheCleaner;
   private PlatformUserMappingRepository mappingRepository;

   public TenantAliasesUpdateAction(
         TaskService taskService, TaskUser taskUser, Task task, Set<String> tenants, EntityAliasRepository repository,
         PlatformUserMappingRepository mappingRepository, SingleTenantSyncWorker tenantReSync,
         GlobalUserCacheCleaner cacheCleaner
   ) {
      // The action is bound to the tenant of the user who started the task, not to the tenants
      // being synced.
      super(taskService, taskUser.getTenantId(), task);
      // A null argument becomes an empty mutable set because setTenantsReSync adds to it later; a
      // non-null set is kept as given and will be added to.
      this.tenants = tenants == null ? new HashSet<>() : tenants;
      this.repository = repository;
      this.tenantReSync = tenantReSync;
      this.cacheCleaner = cacheCleaner;
      this.mappingRepository = mappingRepository;
   }

   @Override
   public List<String> run(int from, int to) {
      // Order matters: alias tenants are merged into the set only in the next step, so they are
      // not part of this cache clean.
      cleanCache();
      setTenantsReSync();
      // The from and to range is not used; the work covers the whole set at once.
      return Collections.emptyList();
   }

   @Transactional
   public void cleanCache() {
      logger.debug("Start cleaning cache for the tenant aliases mapping.");
      // An empty tenant set gives an empty list, which is still handed to the cleaner.
      List<PlatformUserMapping> userMappings = tenants.stream()
          .flatMap(id -> mappingRepository.findAllByTenantId(id).stream())
          .collect(Collectors.toList());

      cacheCleaner.execute(userMappings);
      // The whole cache clean counts as a single progress step, however many mappings it touched.
      incrementTaskProgress(true);
      logger.debug("Completed cleaning cache for the tenant aliases mapping.");
   }

   @Transactional
   public void setTenantsReSync() {
      // Collecting into a set removes duplicate ids among the alias records.
      Set<String> mappedTenants = repository.findAll().stream()
            .filter(entity -> AliasType.TENANT == entity.getType())
            .map(EntityAliasInfo::getId)
            .map(TenantAlias::rawStorageId)
            .collect(Collectors.toSet());
      // Because tenants is a Set, an id that was both passed in and aliased is synced once; for
      // passed {a} and aliases {a, b}, the loop syncs a and b and adds two progress steps.
      tenants.addAll(mappedTenants);

      if (logger.isDebugEnabled()) {
         logger.debug("Start synchronizing tenants: {}", Arrays.toString(tenants.toArray()));
      }
      // Start to execute tenants sync sequentially
      tenants.forEach(t -> {
         tenantReSync.resyncTenant(t);
         incrementTaskProgress(true);
      });

      // The task is marked complete only after every tenant has been resynced.
      completeTaskProgress();
      logger.debug("Completed updating the tenant aliases mapping.");
   }
}
