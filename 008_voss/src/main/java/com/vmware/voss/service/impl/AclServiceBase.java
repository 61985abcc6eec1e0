/*
 * Translates the owner and grantee ids of an S3 access control policy between platform-side ids
 * and S3 canonical ids, using user mappings from userExchangeService. Both fillACLWithCanonicalIds
 * variants run each entity through needHandle(entity, false). They then rewrite its id and display
 * name from a mapping, and fail with a bad request when no mapping exists. fillACLWithVcdIds runs
 * needHandle(entity, true) and hands the lookup result to ownerService. The policy passed in is
 * changed in place and returned.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformAware;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.internal.AclBaseEntity;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.service.AclService;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.util.IdUtils;
import com.vmware.voss.util.StringHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AclServiceBase extends ServiceBase implements AclService, PlatformAware {
    @Autowired
    protected TenantInfoRepository tenantInfoRepository;
    @Autowired
    protected TenantAliasService tenantAliasService;
    @Autowired
    protected TenantService tenantService;
    @Autowired
    protected OwnerService ownerService;
    
    @Override
    public AccessControlPolicy fillACLWithCanonicalIds(AccessControlPolicy policy, String tenantId) {
        replaceVcdIds(policy.getOwner(), tenantId);
        policy.getGrants().stream()
                .map(Grant::getGrantee)
                .forEach(grantee -> replaceVcdIds(grantee, tenantId));
        return policy;
    }

    @Override
    public AccessControlPolicy fillACLWithCanonicalIds(AccessControlPolicy policy, String tenantId,
            String platformUserId) {
        // Every owner and grantee that needs handling is resolved from the same platformUserId,
        // not from its own id, so they all end up with that one mapping's canonical id.
        replaceVcdIdsByPlatformUserId(policy.getOwner(), tenantId, platformUserId);
        policy.getGrants().stream()
                .map(Grant::getGrantee)
                .forEach(grantee -> replaceVcdIdsByPlatformUserId(grantee, tenantId, platformUserId));
        return policy;
    }

    @Override
    public AccessControlPolicy fillACLWithVcdIds(AccessControlPolicy policy) {
        String tenantId = getCurrentTenantId();
        replaceCanonicalIds(policy.getOwner(), tenantId);
        policy.getGrants().stream()
                .map(Grant::getGrantee)
                .forEach(grantee -> replaceCanonicalIds(grantee, tenantId));
        // Runs after all ids are replaced, so a subclass sees the translated policy; the default
        // does nothing.
        customizedBeforeFillVcdIds(policy, tenantId);
        return policy;
    }

    /**
     * Exchange group cannedAcl to ACL.
     *
     * @param cannedAcl cannedAcl.
     * @param owner bucket owner.
     * @param tenantId tenant id.
     * @return ACL.
     */
    @Override
    public AccessControlPolicy exchangeGroupCannedAclToPolicy(CannedAcl cannedAcl, Owner owner, String tenantId) {
        throw new NotImplementedException();
    }

    protected void replaceVcdIds(AclBaseEntity entity, String tenantId) {
        if (needHandle(entity, false)) {
            String id = entity.getId();
            String name = entity.getDisplayName();
            // The lookup gets both the id and the display name, so an entity that has only a name
            // can still be resolved.
            UserMapping mapping = userExchangeService().getMappingByIdOrName(tenantId, id, name);
            if (mapping == null) {
                throw new BadRequestException(ErrorCategory.INVALID_ARGUMENT,
                        "ERROR_FOREIGN_GRANTEE_CANNOT_USE_UUID_OR_NAME", id, name);
            }
            
            entity.setId(mapping.getCanonicalId());
            entity.setDisplayName(mapping.getUserName());
        }
    }

    protected void replaceVcdIdsByPlatformUserId(AclBaseEntity entity, String tenantId, String platformUserId) {
        if (needHandle(entity, false)) {
            UserMapping mapping = userExchangeService().getMappingByStorageUserId(tenantId, platformUserId);
            if (mapping == null) {
                throw new BadRequestException(ErrorCategory.INVALID_ARGUMENT,
                        "ERROR_FOREIGN_GRANTEE_CANNOT_USE_PLATFORM_USER_ID", platformUserId);
            }
            
            entity.setId(mapping.getCanonicalId());
            entity.setDisplayName(mapping.getStorageUserId());
        }
    }

    private void replaceCanonicalIds(AclBaseEntity entity, String tenantId) {
        if (needHandle(entity, true)) {
            // The mapping may be null for an id with no matching user; ownerService then decides
            // the display name, and OwnerServiceBase wraps it with the foreign-user prefix in that
            // case.
            UserMapping mapping = userExchangeService().getMappingByPlatformCanonicalId(entity.getId(), tenantId);
            ownerService.fillEntityWithMapping(entity, mapping, getCurrentTenantId());
        }
    }

    protected void customizedBeforeFillVcdIds(AccessControlPolicy policy, String currentTenantId) {
        // To be customized.
    }

    protected boolean isAnonymousUser(String id) {
        return platformService.isAnonymousId(id);
    }

    /**
     * Validate grantee information.
     *
     * @param grantee grantee.
     */
    protected void validateGrantee(Grantee grantee) {
        // Grants to a whole tenant are rejected on the way to S3; needHandle calls this only for
        // grantees and only when toVcd is false.
        if (IdUtils.isIdForWholeTenant(grantee.getId())) {
            throw new NotImplementedException();
        }
    }
    /**
     * If or not translate the uuid to user name depending on the toVcd flag.
     *
     * @param entity AclBaseEntity
     * @param toVcd true when transferring from S3 canonical ids to VCD ids,
     *              false when transferring to S3
     */
    protected boolean needHandle(AclBaseEntity entity, boolean toVcd) {
        if (!preCheck(entity)) {
            return false;
        }
        // Whole-tenant ids are left unchanged when translating back to VCD ids.
        if (toVcd && IdUtils.isIdForWholeTenant(entity.getId())) {
            return false;
        }

        String originalId = entity.getId();
        // Anonymous and bucket-logging ids are not translated; this check comes before grantee
        // validation, so such grantees skip validation too.
        if (isAnonymousUser(originalId) || userExchangeService().isBucketLoggingUser(originalId)) {
            if (toVcd) {
                entity.setDisplayName(isAnonymousUser(originalId) ?
                        platformService.getAnonymousName() : "System Logger");
            } else {
                // Towards S3 the display name is cleared and only the reserved id stays.
                entity.setDisplayName(null);
            }

            return false;
        }

        if (entity instanceof Grantee && !toVcd) {
            validateGrantee((Grantee) entity);
        }

        // Only ids not yet in the target form are handled: towards S3 (toVcd false) a UUID id is
        // handled, towards VCD (toVcd true) a non-UUID id is. For example, an id for which
        // StringHelper.isUUID is true gives false != true, so true, when toVcd is false.
        return toVcd != StringHelper.isUUID(entity.getId());
    }

    private boolean preCheck(AclBaseEntity entity) {
        // An entity with a blank id but a non-blank display name still passes, which keeps
        // name-only lookups in replaceVcdIds possible.
        return (entity != null) && (StringUtils.isNotBlank(entity.getId()) || StringUtils.isNotBlank(entity.getDisplayName()));
    }

}
