package com.vmware.voss.service.impl.region;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.model.RegionActivation;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionTenant;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantPlatformInfo;
import com.vmware.voss.model.TenantSetting;
import com.vmware.voss.service.RegionMgmtService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Aggregate the tenant data from local sites and all remote sites into one collection.
 */
@Service
public class TenantAggregator implements RegionMgmtService.RegionDataAggregator<Tenant, RegionTenant> {
    private static final Logger logger = LoggerFactory.getLogger(TenantAggregator.class);

    @Autowired
    RegionMgmtService regionMgmtService;

    /**
     * aggregate tenants from all regions and output one tenant with activation status.
     *
     * @param localData The tenant info in local region.
     * @param otherRegionsData The tenant info from other regions.
     *
     * @return The aggregated result of tenant info from all regions.
     */
    @Override
    public List<RegionTenant> aggregate(List<Tenant> localData, List<List<Tenant>> otherRegionsData) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to aggregate. Local data: {}\nRemote data: {}", localData, otherRegionsData);
        }
        // localData must hold at least one tenant, or get(0) throws. Only that first tenant is
        // used, and the result is always a single RegionTenant.
        Tenant localTenant = localData.get(0);
        // Each non-empty remote list is reduced to one tenant: the first enabled one, otherwise
        // the first in the list. For example, [disabled A, enabled B] gives B, and [disabled A,
        // disabled C] gives A. Empty lists are skipped, so those regions contribute nothing.
        List<Tenant> otherRegionTenants = otherRegionsData.stream()
                .filter(CollectionUtils::isNotEmpty)
                .map(associatedTenantsFromOneRegion -> associatedTenantsFromOneRegion.stream()
                        .filter(Tenant::isEnabled)
                        .findFirst()
                        .orElseGet(() -> associatedTenantsFromOneRegion.get(0)))
                .collect(Collectors.toList());

        // Top-level fields come from the local tenant only. poseAsPermission is null when the
        // local tenant has no TenantSetting.
        RegionTenant regionTenant = new RegionTenant()
                .withId(localTenant.getId())
                .withName(localTenant.getName())
                .withPoseAsPermission(Optional.ofNullable(localTenant.getTenantSetting()).map(TenantSetting::getPoseAsPermission).orElse(null))
                .withSolutionOrg(localTenant.getSolutionOrg())
                .withFullName(localTenant.getFullName())
                .withSource(localTenant.getSource().getName())
                .withModifier(localTenant.getModifier());

        // Keyed by region name. Collectors.toMap throws IllegalStateException if two endpoints
        // share a region. Every remote tenant's region must have an entry here, because the lookup
        // below is not null-checked.
        Map<String, RegionEndpoint> region2EndpointMap = regionMgmtService.getRegionEndpoints().stream()
                .collect(Collectors.toMap(RegionEndpoint::getRegion, re -> re));
        // The local tenant is added before any remote region.
        fillRegionActivationInfo(regionTenant, localTenant, regionMgmtService.getLocalRegionEndpoint().getEndpoint());
        otherRegionTenants.forEach(
                t -> fillRegionActivationInfo(regionTenant, t, region2EndpointMap.get(t.getRegion()).getEndpoint()));

        logger.debug("Complete to aggregate. Result is {}", regionTenant);
        return Collections.singletonList(regionTenant);
    }

    /**
     * Generate the activation info for a tenant. Fill:
     * - its activation status in each region.
     * - the default region to activate.
     */
    private void fillRegionActivationInfo(RegionTenant regionTenant, Tenant tenant, String regionEndpoint) {
        // Each tenant goes into exactly one of the active or inactive collections.
        if (tenant.isEnabled()) {
            regionTenant.getActiveRegions().add(toActiveRegion(tenant, regionEndpoint));
        } else {
            regionTenant.getInactiveRegions().add(toInactiveRegion(tenant, regionEndpoint));
        }

        // Auto-onboard is not used on the Amazon platform.
        if (PlatformType.AMAZON != ContextHolder.getPlatformType()
                && !tenant.isEnabled()
                && !tenant.isAutoOnboardForbidden()
                && tenant.getAutoOnboardConfig().isAutoOnboard()) {
            // A region is proposed for activation only when the tenant is disabled, auto-onboard
            // is not forbidden and its config enables it. Such a region therefore also appears
            // among the inactive regions.
            regionTenant.getRegionsToActivate().add(toInactiveRegion(tenant, regionEndpoint));
        }
    }

    /**
     * Convert tenant to a disabled region i.e, an inactive tenant.
     *
     * @param tenant The tenant.
     * @param regionEndpoint The region endpoint of the tenant.
     *
     * @return return the region activation info.
     */
    private RegionActivation toInactiveRegion(Tenant tenant, String regionEndpoint) {
        RegionActivation inactiveRegion = new RegionActivation();

        // Inactive entries carry platform data but no usage counts, modified date or
        // poseAsPermission.
        inactiveRegion.setActive(false);
        inactiveRegion.setName(tenant.getRegion());
        inactiveRegion.withEndpoint(regionEndpoint);
        inactiveRegion.withSiteId(tenant.getRegionSiteId());
        if (tenant.getPlatforms() != null && !tenant.getPlatforms().isEmpty()) {
            // Only one platform is used: the first value in the map's iteration order. The
            // one-element array is just the type hint for toArray, and element 0 exists because
            // the map is non-empty.
            TenantPlatformInfo tenantPlatformInfo = tenant.getPlatforms().values().toArray(new TenantPlatformInfo[1])[0];
            inactiveRegion.setPlatform(tenantPlatformInfo.getName());
            inactiveRegion.setLogoUri(tenantPlatformInfo.getLogoUri());
            inactiveRegion.setVersion(tenantPlatformInfo.getVersion());
            inactiveRegion.setStorageTenantId(tenantPlatformInfo.getStorageTenantId());
            inactiveRegion.setDefaultMapping(tenantPlatformInfo.isDefaultMapping());
            inactiveRegion.setStorageClasses(tenantPlatformInfo.getStorageClasses());
            inactiveRegion.setTimeline(tenantPlatformInfo.getTimeline());
        }

        return inactiveRegion;
    }

    /**
     * Convert tenant to an enabled region i.e, an active tenant.
     *
     * @param tenant The tenant.
     * @param regionEndpoint The region endpoint of the tenant.
     *
     * @return return the region activation info.
     */
    private RegionActivation toActiveRegion(Tenant tenant, String regionEndpoint) {
        RegionActivation activeRegion = new RegionActivation();

        activeRegion.setActive(true);
        activeRegion.setName(tenant.getRegion());
        activeRegion.withEndpoint(regionEndpoint);
        activeRegion.withSiteId(tenant.getRegionSiteId());
        activeRegion.setLastModifiedDate(tenant.getLastModifiedDate());
        activeRegion.setUsedBytes(tenant.getUsedBytes());
        activeRegion.setBucketCount(tenant.getBucketCount());
        activeRegion.setObjectCount(tenant.getObjectCount());
        // This reads the tenant setting without a null check, so an enabled tenant must have a
        // TenantSetting.
        activeRegion.setPoseAsPermission(tenant.getTenantSetting().getPoseAsPermission());

        // Uses the same first-platform rule as toInactiveRegion.
        if (tenant.getPlatforms() != null && !tenant.getPlatforms().isEmpty()) {
            TenantPlatformInfo tenantPlatformInfo = tenant.getPlatforms().values().toArray(new TenantPlatformInfo[1])[0];
            activeRegion.setPlatform(tenantPlatformInfo.getName());
            activeRegion.setLogoUri(tenantPlatformInfo.getLogoUri());
            activeRegion.setVersion(tenantPlatformInfo.getVersion());
            activeRegion.setStorageClasses(tenantPlatformInfo.getStorageClasses());
            activeRegion.setStorageTenantId(tenantPlatformInfo.getStorageTenantId());
            activeRegion.setDefaultMapping(tenantPlatformInfo.isDefaultMapping());
            activeRegion.setTimeline(tenantPlatformInfo.getTimeline());
        }

        return activeRegion;
    }
}
