package com.vmware.voss.service;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RegionAggregatedTenant;
import com.vmware.voss.model.RegionTenant;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.TenantSetting;
import com.vmware.voss.model.TenantStoragePolicy;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.param.TenantsPageOptions;

import java.util.List;

/**
 * Tenant lookup, lifecycle and storage policy assignment. The removal paths differ in reach.
 * disableTenant and requestPurge only schedule a deletion some days ahead. emptyTenant deletes the
 * tenant's data at once. requestDelete and delete act on the local database record. enableTenant
 * recovers only a tenant disabled by a full-deletion request: it aborts while that deletion is
 * running and ignores other disable reasons. cancelPurge works only before the purge has started.
 */
public interface TenantService {

   /**
    * Controls when getTenant and getRegionTenant consult the underlying platform. ON_NEED skips
    * the platform for a tenant that is already stored and enabled, so that tenant's details come
    * from the database alone. ALWAYS makes a platform call on every lookup. NEVER reads only what
    * is stored.
    */
   enum TenantSyncOption {
      /**
       * always sync with underlying platform
       */
      ALWAYS,

      /**
       * sync only when tenant doesn't exist in DB or is disabled
       */
      ON_NEED,

      /**
       * sync nothing
       */
      NEVER
   };

   /**
    * List global tenant objects. Fetch all info from the first region.
    * @param region region name
    * @param pageOptions options used for list tenant instances
    * @return a {@link Page} object of {@link RegionAggregatedTenant}
    */
   Page<RegionAggregatedTenant> listTenantsByRegion(String region, PageOptions pageOptions);

   /**
    * List aggregated tenant instances from all applicable regions.
    *
    * @param pageOptions
    *           options used for list tenant instances
    *
    * @return page of {@link RegionAggregatedTenant}
    */
   Page<RegionAggregatedTenant> listTenants(PageOptions pageOptions);

   /**
    * List tenant instances that stored in local database.
    *
    * @param tenantsPageOptions
    *           options used for list tenant instances
    *
    * @param withUsage
    *           flag to indicate usage would be calculated
    *
    * @return page of {@link Tenant}
    */
   Page<Tenant> listLocalTenants(TenantsPageOptions tenantsPageOptions, Boolean withUsage);

   /**
    * List aggregated tenant instances with same storage policy from all applicable regions.
    *
    * @param storagePolicyId
    *           id of storage policy
    * @param pageOptions
    *           options used for list tenant instances
    *
    * @return page of {@link RegionAggregatedTenant}
    */
   Page<RegionAggregatedTenant> listTenantsForSameStorage(String storagePolicyId, PageOptions pageOptions);

   /**
    * Get tenant instance with synch options.
    *
    * @param tenantId
    *           tenantId.
    * @param syncOption
    *           determine if sync with cloud when necessary.
    * @return {@link Tenant}.
    */
   Tenant getTenant(String tenantId, TenantSyncOption syncOption, boolean syncStorage);

   /**
    * Get tenant instance with storage policy id.
    *
    * @param tenantId
    *           tenantId.
    * @return tenant storage policy id.
    */
   String getTenantStorageId(String tenantId);

   /**
    * Get tenant instance with synch options.
    *
    * @param tenantId tenantId.
    * @param region region name.
    * @param syncOption determine if sync with cloud
    * @return {@link RegionTenant}.
    */
   RegionTenant getRegionTenant(String tenantId, String region, TenantSyncOption syncOption, boolean syncStorage);

   /**
    * Enable tenant onboard timeline for tenantsvc
    * @param tenantOnboardTimeline
    *           onboard timeline
    * @return onboard timeline
    */
   TenantOnboardTimeline enableTenantByTimeline(TenantOnboardTimeline tenantOnboardTimeline);

   /**
    * Get the tenancy (masking domain account Ids) if any
    *
    * @param tenantId tenant ID
    * @return tenant
    */
   Tenant getTenantForRemote(String tenantId);

   /**
    * Get the "current" tenant who is sending request.
    *
    * @return current tenant
    */
   Tenant getCurrentTenant();

   /**
    * Generate a full data deletion request for the given tenant, schedule the
    * deletion after certain days from now on.
    *
    * @param tenantId
    *           tenant id
    * @param request
    *           tenant info
    * @return tenant instance if succeed
    */
   Tenant disableTenant(String tenantId, Tenant request);

   /**
    * Try recovery a disabled tenant only when it is disabled by full deletion
    * request.
    * <p>
    * If the tenant is currently running it full deletion, the request will be aborted.
    * If the tenant is disabled by any other reason, the request will be ignored.
    *
    * @param id
    *           tenant id
    * @return tenant instance if succeed
    */
   Tenant enableTenant(String id);

   /**
    * Try recovery a disabled tenant only when it is disabled by full deletion request with alias
    * @param id
    *           tenant id
    * @param request
    *           recovery request with alias
    * @return tenant instance if succeed
    */
   Tenant enableTenantWithAlias(String id, Tenant request);

   /**
    * Delete all the data owned by the given tenant, immediately.
    *
    * @param tenantId tenant id
    */
   void emptyTenant(String tenantId);

   /**
    * Generate a service exit request for the given tenant, schedule the
    * deletion after certain days from now on.
    *
    * @param id tenant id
    * @param req tenant meta data
    */
   Tenant requestPurge(String id, Tenant.DeleteRequest req);

   /**
    * Cancel an existing {@link Tenant.DeleteRequest} of the given tenant, only if it
    * has not been started.
    * @param id tenant id of tenant
    */
   void cancelPurge(String id);

   /**
    * Generate a request to delete tenant info from local database.
    * @param tenantId id of tenant which to be deleted
    * @param force whether to force delete
    */
   void requestDelete(String tenantId, boolean force);

   /**
    * Delete tenant info from local database.
    * @param tenantId id of tenant which to be deleted
    * @param force whether to force delete
    */
   void delete(String tenantId, boolean force);

   /**
    * Synch all tenants for target region from underlying platform
    * @param checkRemoval
    *           whether to disable tenants which has been deleted on II/platform
    * @param syncStorage
    *           whether to update tenants storage policies or not
    */
   void syncAll(boolean checkRemoval, boolean syncStorage);

   /**
    * Calculate the tenant usage and store to local db.
    *
    * @param tenantId
    *           tenant ID
    */
   void updateUsage(String tenantId);

   /**
    * Save tenant info in local db
    * @param tenantInfo
    *           tenant which to save
    * @param syncStorage
    *           whether to update storage or not
    */
   void updateTenantInfo(TenantInfo tenantInfo, boolean syncStorage);

   /**
    * Add tenant's storage policy, or update the existing one. Cleanup other policies is only one policy is given.
    *
    * @param tenantId tenant ID
    * @param policy   Storage policy instance
    */
   StoragePolicy updateStoragePolicy(String tenantId, StoragePolicy policy);

   /**
    * Remove all the storage policies assigned to the given tenant
    *
    * @param tenantId tenant ID
    */
   void deleteStoragePolicy(String tenantId);

   /**
    * Get all the storage policies assigned to the given tenant. To fetch underlying detailed info, try the storage
    * policy id from {@link StoragePolicy} with {@link StoragePolicyService}
    *
    * @param tenantId tenant ID
    * @return Storage policy instance
    */
   StoragePolicy getStoragePolicy(String tenantId);

   /**
    * Get dedicated tenant storage policy.
    *
    * @param tenantId tenant id
    * @param pageOptions page options
    *
    * @return tenant storage policy {@link TenantStoragePolicy} in page format
    */
   Page<TenantStoragePolicy> getTenantUsedStoragePolicies(String tenantId, PageOptions pageOptions);

   /**
    * Update tenant storage policy.
    *
    * @param tenantId           tenant id
    * @param tenantStoragePolicy tenant storage policy
    *
    * @return tenant storage policy instance
    */
   TenantStoragePolicy updateTenantUsedStoragePolicies(String tenantId, TenantStoragePolicy tenantStoragePolicy);

   /**
    * List all available storage policies for target account
    *
    * @param tenantId target tenant id
    * @param region (optional) name of region. Can be empty of null.
    * @param pageOptions page options
    * @return The list of available storage policies
    */
   Page<TenantStoragePolicy> getTenantAvailableStoragePolicies(String tenantId, String region, PageOptions pageOptions);

   /**
    * Get all shared tenants for current tenant.
    *
    * @param tenantId tenant id
    * @param withUsage
    *           flag to indicate if usage information would be calculated
    * @param pageOptions
    *           options used for list tenant instances
    * @return shared tenants
    */
   Page<RemoteTenantInfo> listSharedTenants(String tenantId, boolean withUsage, PageOptions pageOptions);

   /**
    * List auto-onboarding configuration all regions
    * @return the auto-onboarding configuration for all regions
    */
   List<AutoOnboardConfig> getAutoOnboardConfig();

   /**
    * Gets auto onboard config for a region, or return the default one if none of persisted.
    * The returned object won't be persisted.
    *
    * @param region the region name
    *
    * @return auto onboard config
    */
   AutoOnboardConfig getOrInitAutoOnboardConfig(String region);

   /**
    * Modify auto-onboarding configuration for one region
    * @param config updated configuration
    * @return the auto-onboarding configuration for given region
    */
   AutoOnboardConfig updateAutoOnboardConfig(AutoOnboardConfig config);

   /**
    * Trigger a auto onboarding action
    * @param region name
    * @return target tenant
    */
   Tenant createAutoOnboardAction(String region);

   /**
    * Create or update tenant setting
    *
    * @param tenantId
    *           tenant id
    * @param tenant
    *           tenant instance
    * @param setting
    *           tenant setting
    * @return updated tenant instance
    */
   TenantSetting updateTenantSetting(String tenantId, Tenant tenant, TenantSetting setting);
}
