/*
 * Corrects owner and tenant fields on S3 object results. fillExactObjectOwner swaps a
 * platform-level owner for the owner stored in the object info record. If that record gives no
 * display name, fillWrapOwner looks up the owner in the platform's version listing.
 * fillExactTenant turns a non-UUID tenant into a known tenant through user mappings or aliases,
 * then lets subclasses rewrite it through needWrapTenantId and wrapTenantId. Callers must check
 * user permission before calling these methods.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.ObjectInfo;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.PropertyAware;
import com.vmware.voss.util.StringHelper;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class S3ObjectServiceWithOwnerFix extends S3ObjectService {

    @Autowired
    PlatformUserMappingRepository platformUserMappingRepository;

    /**
     * caller's responsibility to guard user permission
     * @param bucketName
     * @param object
     */
    protected void fillExactObjectOwner(String bucketName, ObjectBriefEx object) {
        // Only owners that isPlatformOwner flags are replaced; any other owner is kept as given.
        if (isPlatformOwner(object.getOwner())) {
            ObjectInfo objectInfo = commonHandler.getObjectInfo(bucketName, object.getKey());
            // With no stored object info there is nothing to replace the owner with, so it stays
            // unchanged.
            if (objectInfo == null) {
                return;
            }
            Owner owner = ownerService.formOwnerFromPO(objectInfo.getOwnerId(),
                    objectInfo.getOwner(), objectInfo.getStorageTenantId());
            object.setOwner(owner);

            // A blank display name means the stored record could not name the owner, so the
            // platform's version listing is checked next.
            if (StringUtils.isBlank(owner.getDisplayName())) {
                fillWrapOwner(bucketName, object);
            }
        }
    }

    protected void fillExactTenant(PropertyAware propertyAware) {
        String tenantId = propertyAware.getTenant();
        // A UUID tenant is kept as is and also skips the wrapping step, because the method returns
        // before it.
        if (StringHelper.isUUID(tenantId)) {
            return;
        } else {
            // With an owner id, the tenant of the first mapping for that user on the current
            // platform is used; with no mappings the tenant stays unchanged.
            if (propertyAware.getOwner() != null && StringUtils.isNotBlank(propertyAware.getOwner().getId())) {
                List<PlatformUserMapping> userMappings =
                        platformUserMappingRepository.findByUserIdAndPlatform(propertyAware.getOwner().getId(),
                                ContextHolder.getPlatformName());
                if (CollectionUtils.isNotEmpty(userMappings)) {
                    propertyAware.setTenant(userMappings.get(0).getTenantId());
                }
            } else {
                // Without an owner id the tenant is treated as an alias: the first associated
                // tenant replaces it, or the original value stays when none is found.
                Set<String> associatedTenants = aliasService.getTenantIdsByAlias(tenantId);
                propertyAware.setTenant(CollectionUtils.isEmpty(associatedTenants)
                        ? tenantId : associatedTenants.iterator().next());
            }
        }
        // Read again because either branch above may have replaced the tenant.
        tenantId = propertyAware.getTenant();
        if (needWrapTenantId(tenantId)) {
            propertyAware.setTenant(wrapTenantId(tenantId));
        }
    }

    protected abstract boolean needWrapTenantId(String tenantId);
    
    protected abstract String wrapTenantId(String tenantId);

    /**
     * Fill the owner from the platform version listing of the object.
     * @param bucketName
     * @param object
     */
    protected void fillWrapOwner(String bucketName, ObjectBriefEx object) {
        StorageUserCredential credential = getCredentialForObject(bucketName, object.getKey(), object.getVersionId());

        List<ListVersionsResult.VersionSummary> versions = objectHandler.listAllVersions(bucketName,
                object.getKey(), false, credential).getVersionSummaries();

        // Only the version whose id equals the object's version id counts; with no match the owner
        // set earlier is left as it is.
        ListVersionsResult.VersionSummary platformObject = versions.stream()
                .filter(v -> v.getVersionId().equals(object.getVersionId()))
                .findFirst()
                .orElse(null);

        if (platformObject == null) {
            return;
        }
        // Get user mapping from the platform canonical ID
        UserMapping userMapping = userExchangeService().getMappingByTenantIdAndPlatformCanonicalId(
                credential.getTenantId(), platformObject.getOwner().getId());
        ownerService.fillEntityWithMapping(object.getOwner(), userMapping, getCurrentTenantId());
    }
}
