/*
 * Applies Amazon rules to S3 access control policies: it resolves the owner and every grantee
 * through the owner service, and adds grantee checks beyond the base validation. A grantee with no
 * id, email or URI may still be named by a tenant display name, which is looked up and turned into
 * that tenant's id. A grantee given only an id is rejected when the id is a UUID that matches no
 * non-deleted tenant.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.service.AclService;
import com.vmware.voss.util.StringHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = AclService.class)
public class AmazonAclService extends AclServiceBase {

   /**
    * Changes the given policy in place and returns the same instance; grants are skipped when the
    * list is null or empty.
    */
   public AccessControlPolicy fillACLWithVcdIds(AccessControlPolicy policy) {
      ownerService.fillEntityWithMapping(policy.getOwner(), null, null);

      if (CollectionUtils.isNotEmpty(policy.getGrants())) {
         policy.getGrants().forEach(grant -> {
            Grantee grantee = grant.getGrantee();
            ownerService.fillEntityWithMapping(grantee, null, null);
         });
      }
      return policy;
   }

   @Override
   protected void validateGrantee(Grantee grantee) {
      super.validateGrantee(grantee);

      // Example: a grantee with display name "sales" and a blank id, email and URI takes this
      // branch. Its id becomes the id of the non-deleted tenant named sales, and the call fails if
      // there is none.
      if (StringUtils.isBlank(grantee.getId()) && StringUtils.isBlank(grantee.getEmailAddress()) && StringUtils.isBlank(grantee.getUri())) {
         if (StringUtils.isBlank(grantee.getDisplayName())) {
            throw new InvalidArgumentException("ERROR_ID_OR_EMAIL_OR_URI_NOT_FOUND");
         } else {
            String tenantId = tenantInfoRepository.findOneByNameAndDeletedFalse(grantee.getDisplayName())
                  .map(TenantInfo::getId)
                  .orElseThrow(() -> new InvalidArgumentException("ERROR_ID_OR_EMAIL_OR_URI_NOT_FOUND"));
            grantee.setId(tenantId);
         }
      } else {
         // Only an id-only grantee is checked here; ids that are not UUIDs pass without a tenant
         // lookup.
         if (!StringUtils.isNotBlank(grantee.getEmailAddress())
               && !StringUtils.isNotBlank(grantee.getUri())) {
            String grantId = grantee.getId();
            if (StringHelper.isUUID(grantId) && !this.tenantInfoRepository.findOneByIdAndDeletedFalse(grantId).isPresent()) {
               throw new InvalidArgumentException("ERROR_INVALID_TENANT_ID", grantId);
            }
         }
      }

      return;
   }

   public PlatformType platform() {
      return PlatformType.AMAZON;
   }
}
