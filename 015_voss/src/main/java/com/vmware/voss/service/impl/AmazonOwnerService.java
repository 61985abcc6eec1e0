/*
 * Amazon variant of owner resolution that rewrites an ACL entity's id and display name from a user
 * mapping. The account id parsed from the mapping's user name is expanded to tenant ids through
 * aliases. If the current tenant is among them, the entity becomes the current tenant, labeled as
 * my tenant. Otherwise it takes the mapping's tenant when that tenant is not deleted, or keeps its
 * id and gets an account label. Mapping lookups are keyed by the current tenant.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.model.internal.AclBaseEntity;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.OwnerService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.util.AmazonUtil;

import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = OwnerService.class)
public class AmazonOwnerService extends OwnerServiceBase {

   @Autowired
   TenantAliasService tenantAliasService;

   @Autowired
   TenantInfoRepository tenantInfoRepository;

   /**
    * The current-tenant match is checked first, so an account shared by several tenants resolves
    * to the caller's own tenant.
    */
   protected void handleWithUserMapping(AclBaseEntity entity, @NotNull UserMapping userMapping, String currentTenantId) {
      String account = com.vmware.voss.util.AmazonUtil.getAccountId(userMapping.getUserName());
      Set<String> tenantIds = tenantAliasService.getTenantIdsByAlias(account);
      if (tenantIds.stream().anyMatch((id) -> {
         return id.equals(currentTenantId);
      })) {
         entity.setId(currentTenantId);
         entity.setDisplayName(AmazonUtil.fillWithTextMyTenant());
      } else {
         String tenantId = userMapping.getTenantId();
         String tenantName = this.tenantInfoRepository.findOneByIdAndDeletedFalse(tenantId).map(TenantInfo::getName).orElse(null);
         // Unknown or deleted tenant: the id stays as it is and only the display name is wrapped,
         // using the existing display name before the id. With both blank the entity is left
         // untouched.
         if (tenantName == null) {
            if (StringUtils.isNotBlank(entity.getDisplayName())) {
               entity.setDisplayName(AmazonUtil.wrapWithTextAccount(entity.getDisplayName()));
            } else if (StringUtils.isNotBlank(entity.getId())) {
               entity.setDisplayName(AmazonUtil.wrapWithTextAccount(entity.getId()));
            }

            return;
         }

         entity.setId(tenantId);
         entity.setDisplayName(AmazonUtil.wrapWithTextTenant(tenantName));
      }

   }

   protected String wrapWithoutMapping(String rawDisplayName) {
      return AmazonUtil.wrapWithTextAccount(rawDisplayName);
   }

   protected UserMapping getMappingByOwnerIdOrName(String ownerId, String ownerName) {
      return this.userExchangeService().getMappingByUserId(this.getCurrentTenantId(), ownerId, ownerName);
   }
}
