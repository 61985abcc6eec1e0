/*
 * Synchronizes tenants that have a TENANT alias on the current platform; Amazon is skipped
 * entirely. It collects alias entries whose id contains the platform name and whose tenant exists,
 * is not deleted and is enabled. It syncs buckets for one tenant per distinct alias, then passes
 * all the collected entries to TenantSyncJob for usage syncing. Nothing is synced when no entry
 * qualifies.
 */
package com.vmware.voss.job;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.impl.PlatformContextExecutionManagerImpl;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.repository.EntityAliasRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.AliasType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

/**
 * Job to synchronize the tenants with aliases in the platform.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
@Component
public class TenantAliasSyncJob extends AbstractJob {

   private static final Logger logger = LoggerFactory.getLogger(TenantAliasSyncJob.class);

   @Autowired
   PlatformContextExecutionManagerImpl platformContextExecutionManager;
   @Autowired
   TenantInfoRepository tenantRepository;
   @Autowired
   EntityAliasRepository aliasRepository;
   @Autowired
   GlobalBucketSyncJob globalBucketsSyncJob;
   @Autowired
   TenantSyncJob tenantSyncJob;

   @Override
   protected void executeJob(JobExecutionContext context) throws JobExecutionException {

      platformContextExecutionManager.executeInPlatformContext(() -> {
         // The platform type is read from ContextHolder, so this check only works inside the
         // platform context.
         if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            logger.debug("Skip synchronizing aliased tenants for Amazon.");
            return;
         }

         List<EntityAliasInfo> aliasInfos = aliasRepository
               .findByIdContainingAndType(ContextHolder.getPlatformName(), AliasType.TENANT).stream()
               .filter(info -> tenantRepository.findById(info.getOrgId())
                                              .map(t -> !t.isDeleted() && t.isEnabled()).orElse(false))
               .collect(Collectors.toList());
         if (CollectionUtils.isEmpty(aliasInfos)) {
            return;
         }
         syncBuckets(aliasInfos);
         // Usage sync receives every qualifying entry, including those whose alias duplicates
         // another tenant's; only the bucket sync below deduplicates.
         tenantSyncJob.syncTenantUsage(aliasInfos);
      });
      // This line logs even when the job returned early for Amazon or found no aliases.
      logger.debug("Complete syncing tenant alias.");
   }

   private void syncBuckets(List<EntityAliasInfo> aliasInfos) {
      // Aliases are keyed to one tenant each; on a duplicate alias the first tenant kept wins. For
      // example, A→t1, A→t2 and B→t3 yield {A:t1, B:t3}, so bucket sync runs for t1 and t3 only.
      Map<String, String> aliasMap = aliasInfos.stream()
            .collect(Collectors.toMap(EntityAliasInfo::getAlias, EntityAliasInfo::getOrgId,
                  (org1, org2) -> {
                     logger.debug("Duplicated alias found. Tenant {} would be ignored. "
                           + "Using alias of Tenant {} on behalf for syncing aliased storage group.", org2, org1);
                     return org1;
                  }));

      List<String> tenantIdsWithDifferentAlias = new ArrayList<>(aliasMap.values());
      if (!CollectionUtils.isEmpty(tenantIdsWithDifferentAlias)) {
         globalBucketsSyncJob.syncBuckets(tenantIdsWithDifferentAlias);
      }
   }

}
