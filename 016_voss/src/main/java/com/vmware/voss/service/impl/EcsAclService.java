/*
 * Adapts ACL handling to ECS, with behaviour split on whether the IAM user strategy is on. Under
 * IAM, grantee validation resolves or checks tenant ids against the tenant repository, and id
 * replacement turns a tenant id into its namespace root URN. Without IAM, email and log-delivery
 * grantees are rejected and the base id replacement runs.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.internal.AclBaseEntity;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.service.AclService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.StringHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = AclService.class)
public class EcsAclService extends AclServiceBase {

    @Override
    protected void validateGrantee(Grantee grantee) {
        super.validateGrantee(grantee);

        if (EcsCommonUtil.isIamUserStrategy()) {
            if (StringUtils.isBlank(grantee.getId())) {
                if (StringUtils.isBlank(grantee.getDisplayName())) {
                    // a. both acl id and acl diaplay name not sent in ACL
                    throw new InvalidArgumentException("ERROR_ID_OR_EMAIL_OR_URI_NOT_FOUND");
                } else {
                    // b. search tenant db using ECS namespace display name
                    String mappedStorageTenantId = tenantInfoRepository.findOneByNameAndDeletedFalse(grantee.getDisplayName())
                            .map(TenantInfo::getId)
                            .orElseThrow(() -> new InvalidArgumentException("INVALID_STORAGE_TENANT_ID", grantee.getDisplayName()));
                    // The grantee is changed in place. Its id becomes the matched tenant id while
                    // the display name stays as sent, so later steps see a resolved id.
                    grantee.setId(mappedStorageTenantId);
                }
            } else {
                String grantId = grantee.getId();
                // Only UUID-shaped ids are checked for a tenant that is not deleted; any other
                // non-blank id passes without a lookup.
                if (StringHelper.isUUID(grantId)) {
                    if (!tenantInfoRepository.findOneByIdAndDeletedFalse(grantId).isPresent()) {
                        throw new InvalidArgumentException("ERROR_INVALID_TENANT_ID", grantId);
                    }
                }
            }
        } else {
            // ECS, reject email grantee
            if (StringUtils.isNotBlank(grantee.getEmailAddress())) {
                throw new InvalidArgumentException("ERROR_GRANTEE_BY_EMAIL_NOT_SUPPORTED");
            }
            // ECS, reject group grantee Log Delivery
            if ("http://acs.amazonaws.com/groups/s3/LogDelivery".equals(grantee.getUri())) {
                throw new InvalidArgumentException("ERROR_GRANTEE_BY_LOG_DELIVERY_NOT_SUPPORTED");
            }
        }
    }

    public PlatformType platform() {
        return PlatformType.ECS;
    }

    @Override
    protected void replaceVcdIds(final AclBaseEntity entity, final String tenantId) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            // needHandle decides whether this entity is processed; when it returns false, the
            // entity is left untouched.
            if (needHandle(entity, false)) {
                String id = entity.getId();
                String name = entity.getDisplayName();
                // The tenant is read without syncing. A null result means the id names no known
                // tenant, and it is rejected with both the id and the name in the error.
                Tenant tenant = tenantService.getTenant(id, TenantService.TenantSyncOption.NEVER, false);
                if (tenant == null) {
                    throw new BadRequestException(ErrorCategory.INVALID_ARGUMENT, "ERROR_FOREIGN_GRANTEE_CANNOT_USE_UUID_OR_NAME", id, name);
                }
                // Both id and display name become the same namespace root URN derived from the
                // original id, so the name sent by the caller is discarded.
                entity.setId(EcsCommonUtil.getEcsNamespaceRootUrn(id));
                entity.setDisplayName(EcsCommonUtil.getEcsNamespaceRootUrn(id));
            }
        } else {
            super.replaceVcdIds(entity, tenantId);
        }
    }

}
