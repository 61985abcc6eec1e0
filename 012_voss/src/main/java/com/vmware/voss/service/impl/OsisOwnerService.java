/*
 * Binds the shared owner service to OSIS. Principal ids with no user mapping are wrapped as text
 * accounts via AmazonUtil in IAM mode, and by the base rule otherwise. handleWithUserMapping
 * passes its arguments straight to the base implementation.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.internal.AclBaseEntity;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.util.AmazonUtil;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

//@formatter:off

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = OwnerService.class)
public class OsisOwnerService extends OwnerServiceBase {

   @Autowired
   PlatformUserMappingRepository userMappingRepository;
   @Autowired
   TenantInfoRepository tenantInfoRepository;
   @Autowired
   TenantAliasService tenantAliasService;

   @Override
   protected String wrapWithoutMapping(String unsplittablePrincipalId) {
      // The IAM flag is read on each call, so the same principal id may be wrapped differently if
      // the platform mode differs between calls.
      return platformService.isIam() ? AmazonUtil.wrapWithTextAccount(unsplittablePrincipalId) : super.wrapWithoutMapping(unsplittablePrincipalId);
   }

   protected void handleWithUserMapping(AclBaseEntity aclBase, @NotNull UserMapping userMapping, String aclOwnerTenantId) {
      super.handleWithUserMapping(aclBase, userMapping, aclOwnerTenantId);
   }
}
