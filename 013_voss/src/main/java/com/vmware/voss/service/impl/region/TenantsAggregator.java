/*
 * Merges tenant usage from the local region with lists from other regions into one
 * RegionAggregatedTenant per local tenant. Local tenants are indexed by id in a TreeMap, so the
 * result is ordered by id, and a repeated local id keeps its last entry. Each remote list becomes
 * its own id map. Remote entries add their bucket, object and byte counts only when enabled.
 * Tenants seen only in remote regions are left out of the result.
 */
package com.vmware.voss.service.impl.region;

import com.vmware.voss.model.RegionAggregatedTenant;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.RegionMgmtService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TenantsAggregator
      implements
      RegionMgmtService.RegionDataAggregator<Tenant, RegionAggregatedTenant> {
   private static final Logger logger = LoggerFactory.getLogger(TenantsAggregator.class);

   @Override
   public List<RegionAggregatedTenant> aggregate(List<Tenant> localData,
         List<List<Tenant>> otherRegionsData) {
      
      if (logger.isDebugEnabled()) {
         logger.debug("Start to aggregate. Local data: {}\nRemote data: {}",
            localData,
            otherRegionsData);
      }
      
      Map<String, Tenant> localTenantMap = new TreeMap<>();
      for (Tenant tenant : localData) {
         localTenantMap.put(tenant.getId(), tenant);
      }

      // Collectors.toMap throws IllegalStateException if one remote list holds the same tenant id
      // twice, which aborts the whole aggregation.
      List<Map<String, Tenant>> otherRegionTenantMaps = otherRegionsData
            .stream()
            .map(ts -> ts.stream()
                  .collect(
                        Collectors.toMap(
                              t -> t.getId(),
                              t -> t)))
            .collect(Collectors.toList());
      
      final List<RegionAggregatedTenant> regionAggregatedTenants = localTenantMap
            .entrySet()
            .stream()
            .map(e -> {
               String tenantId = e.getKey();
               Tenant tenant = e.getValue();
               RegionAggregatedTenant aggregatedTenant =
                     new RegionAggregatedTenant(tenant);
               //all resources below belong to active region count as well
               if (tenant.isEnabled()) {
                  aggregatedTenant.getActiveRegions().add(tenant.getRegion());
               } else {
                  aggregatedTenant.setBucketCount(0L);
                  aggregatedTenant.setObjectCount(0L);
                  aggregatedTenant.setUsedBytes(0L);
               }
               // Example: if the local entry starts at 3 buckets, a remote enabled entry with 2
               // and a remote disabled entry with 5 give 3 + 2 + 0 = 5. Only the enabled remote
               // adds its region and site id to the active sets.
               otherRegionTenantMaps.forEach(m -> {
                  if (m.containsKey(tenantId)) {
                     Tenant t = m.get(tenantId);
                     aggregatedTenant.setBucketCount(
                        aggregatedTenant.getBucketCount() +
                        getBucketCountIfEnabled(t));
                     aggregatedTenant.setObjectCount(
                        aggregatedTenant.getObjectCount() +
                        getObjectCountIfEnabled(t));
                     aggregatedTenant.setUsedBytes(
                        aggregatedTenant.getUsedBytes() +
                        getUsedBytesIfEnabled(t));
                     if (t.isEnabled()) {
                        aggregatedTenant.getActiveRegions().add(t.getRegion());
                        aggregatedTenant.getActiveSites().add(t.getSiteId());
                     }
                  }
               });
               return aggregatedTenant;
            })
            .collect(Collectors.toList());
      
      logger.debug("Complete to aggregate. Result is {}", regionAggregatedTenants);
      return regionAggregatedTenants;
   }

   /**
    * Each of these three helpers returns the count as a long, or 0 for a disabled tenant, so that
    * tenant adds nothing to the sums.
    */
   private long getBucketCountIfEnabled(Tenant tenant) {
      return tenant.isEnabled()?tenant
            .getBucketCount()
            .longValue():0L;
   }

   private long getObjectCountIfEnabled(Tenant tenant) {
      return tenant.isEnabled()?tenant
            .getObjectCount()
            .longValue():0L;
   }

   private long getUsedBytesIfEnabled(Tenant tenant) {
      return tenant.isEnabled()?tenant
            .getUsedBytes()
            .longValue():0L;
   }

}
