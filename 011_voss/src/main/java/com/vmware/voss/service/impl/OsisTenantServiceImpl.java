/*
 * Onboards a tenant on OSIS platforms. The tenant is mapped either to a storage tenant with its
 * own id or to the storage id produced by its platform aliases. It is then granted access, marked
 * activated and returned with platform info. All onboarding runs under one shared lock, so
 * concurrent onboardings in this process happen one after another.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.converter.TenantConverter;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.service.TenantService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = TenantService.class)
@Service
public class OsisTenantServiceImpl
    extends TenantServiceImpl {
    private static final Logger logger = LoggerFactory
        .getLogger(
            OsisTenantServiceImpl.class);
    /**
     * One class-wide monitor shared by onboarding for every tenant id.
     */
    private static final Object locker = new Object();
    @Autowired
    private AdminClient adminClient;

    /**
     * This method is used to onboarding a complicated Tenant with only
     * tenantId, which mapping to different siteId, OSIS Storage ids.
     */
    public Tenant enableTenantWithAlias(String id,
        Tenant tenant) {
        // The site id is checked before any state changes; null or blank is rejected as a bad
        // request.
        if (StringUtils.isBlank(tenant.getSiteId())) {
            throw new BadRequestException(
                ErrorCategory.INVALID_REQUEST,
                "ERROR_MISSING_SITE_ID_FOR_TENANT_ONBOARD");
        }
        synchronized (locker) {
            // The cached tenant is evicted first, so validation reads current tenant info.
            OssCaches.getInstance().removeTenantById(id);
            TenantInfo tInfo = tenantHandler.getAndValidateTenantInfo(id, false);
            platformService.validateAccountReady(id);
            if (tenant.getPlatforms() == null || tenant.getPlatforms().isEmpty()) {
                // With no platform aliases, the storage tenant id is the tenant id itself, written
                // to metadata and created enabled.
                postMetadataToUpdateTenant(ContextHolder.getPlatformName(), tenant.getSiteId(),
                    id, id);
                Tenant t = Tenant.fromIdAndName(id, tInfo.getName());
                platformService.createOrUpdateTenant(t, true);
            } else {
                tenant.setId(id);
                // The storage id comes from the alias update. If it equals the tenant id, for
                // example org1 to org1, the org is removed from its current storage tenant and a
                // fresh tenant org1 whose only mapped id is org1 is built. Otherwise an existing
                // storage tenant is reused, and a fresh one is built only when none exists.
                String storageId = updateAliasForTenant(tenant);
                tInfo = tenantHandler.getByIdOrThrow(tenant.getId());
                logger.debug("Mapping tenant alias to {}", storageId);
                Tenant orgT = Tenant.fromIdAndName(id, tInfo.getName());
                StorageTenant t = platformService.getStorageTenant(orgT);
                if (t != null && StringUtils.equals(id, storageId)) {
                    t.getMappedTenantIds().remove(id);
                    adminClient.updateTenant(t);
                }
                if (t == null || StringUtils.equals(id, storageId)) {
                    t = StorageTenant.fromIdAndName(storageId,
                        tInfo.getName());
                    t.getMappedTenantIds().add(id);
                }
                t = adminClient.createOrUpdateTenant(t, true);
                // update the tenant entity alias
                ((OsisPlatformService) platformService).updateTenantEntityAlias(
                    Tenant.fromIdAndName(id, tInfo.getName()), t);
                tenantService.updateUsage(id);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Enabling tenant {} | {}", tInfo.getName(),
                    tInfo.getId());
            }
            // Access control and activation run for both branches, after the storage-side mapping
            // has finished.
            grantAccessControlForTenant(tInfo);
            // update activated to true
            updateTenantInfo(tInfo, true);
            return addAdditionalInfo(TenantConverter.fromPO(tInfo), platformService.getPlatformInfo(null), false);
        }
    }
}
