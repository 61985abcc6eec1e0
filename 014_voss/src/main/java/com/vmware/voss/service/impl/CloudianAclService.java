/*
 * Adapts ACL handling to the Cloudian platform, where a whole tenant is addressed through a
 * storage alias ID instead of its raw tenant ID. Incoming grantees are checked and rewritten from
 * tenant ID to alias ID. Group canned ACLs are expanded into a policy built around the alias.
 * Before the parent fills its IDs, each whole-tenant grant gets a display name showing whether it
 * covers the caller's tenant.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.AclService;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.IdUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = AclService.class)
public class CloudianAclService extends AclServiceBase {

    /**
     * Display name used for a whole-tenant grant whose alias resolves to the caller's tenant.
     */
    private static final String MY_GROUP = "My Group";

    @Override
    protected void validateGrantee(Grantee grantee) {
        // Grants by email are rejected; because isNotBlank is used, a null, empty or
        // whitespace-only address does not trigger the error.
        if (StringUtils.isNotBlank(grantee.getEmailAddress())) {
            throw new InvalidArgumentException("ERROR_GRANTEE_BY_EMAIL_NOT_SUPPORTED");
        }

        // Replace the raw tenant ID of a whole-tenant grantee with the tenant's alias ID
        final String granteeId = grantee.getId();
        // Only the inner ID changes: the raw tenant ID is extracted, mapped to its alias and
        // wrapped back into the whole-tenant form. Grantee IDs not in that form are left
        // untouched.
        if (IdUtils.isIdForWholeTenant(granteeId)) {
            String aliasId = tenantAliasService.getTenantAliasId(IdUtils.extractRawTenantId(granteeId));
            grantee.setId(IdUtils.getIdForWholeTenant(aliasId));
            // Clear the group name, it no longer matches the new ID
            grantee.setDisplayName(null);
        }
    }

    @Override
    public AccessControlPolicy exchangeGroupCannedAclToPolicy(CannedAcl cannedAcl, Owner owner, String tenantId) {
        // The tenant ID is swapped for its alias before conversion, so the group grant in the
        // resulting policy names the storage-side tenant.
        String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
        return S3EntityConverter.fromCannedAcl(cannedAcl, storageTenantId, owner);
    }

    @Override
    public PlatformType platform() {
        return PlatformType.CLOUDIAN;
    }

    @Override
    protected void customizedBeforeFillVcdIds(AccessControlPolicy policy, String currentTenantId) {
        validateTenantGrants(policy, currentTenantId);
    }

    private void validateTenantGrants(AccessControlPolicy policy, String currentTenantId) {
        // Keeps only grants whose grantee ID has the whole-tenant form; with none, the method
        // returns without changing the policy.
        List<Grant> tenantGrants = policy.getGrants().stream()
                .filter(grant -> IdUtils.isIdForWholeTenant(grant.getGrantee().getId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tenantGrants)) {
            return;
        }
        tenantGrants.stream().map(Grant::getGrantee)
                .forEach(grantee -> {
                    String rawGroupId = IdUtils.extractRawTenantId(grantee.getId());
                    // The alias resolves to a set of tenant IDs. "My Group" is used only when that
                    // set contains the caller's tenant. A null or empty set, or one without the
                    // caller, gets the alias wrapped by AmazonUtil instead.
                    Set<String> tenantIds = tenantAliasService.getTenantIdsByAlias(rawGroupId);
                    if (CollectionUtils.isNotEmpty(tenantIds) && tenantIds.contains(currentTenantId)) {
                        grantee.setDisplayName(MY_GROUP);
                    } else {
                        grantee.setDisplayName(AmazonUtil.wrapWithTextGroup(rawGroupId));
                    }
                });
    }

}
