/*
 * Supplies the Amazon-specific parts of user exchange, which turns tenant users into platform
 * storage users and reads or stores their mappings. exchange delegates to the inherited
 * get-or-create flow and caches the result per user ID and storage tenant ID. Lookups go through
 * the mapping repository, or by account ID through the identifier helper. New mappings get the
 * canonical ID of the account's admin mapping before the base class stores them.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;
import com.vmware.voss.util.AmazonUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * User service for Amazon.
 */
@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = UserExchangeService.class)
public class AmazonUserExchangeService extends UserExchangeServiceBase {

   private static final Logger logger = LoggerFactory.getLogger(AmazonUserExchangeService.class);

   @Autowired
   private AmazonPlatformIdentifierHelper identifierHelper;

   @Override
   protected Logger logger() {
      return logger;
   }

   /**
    * The cache key joins a fixed AMAZON prefix, the user ID and the storage tenant ID, e.g. user
    * u1 in tenant 123 gives 'AMAZON/u1/123'. sync = true makes concurrent callers with the same
    * key share one computation.
    */
   @Override
   @Cacheable(cacheNames = "userExchangeCache",
         key = "'AMAZON/' + #tenantUser.id + '/' + #tenantUser.storageTenantId",
         sync = true)
   public StorageUser exchange(TenantUser tenantUser) {
      return getOrCreatePlatformTenantUser(tenantUser);
   }

   @Override
   public UserMapping getMappingByStorageUserId(String tenantId, String storageUserId) {
      // Matches by tenant and platform user ID, and returns null when nothing matches.
      PlatformUserMapping m = mappingRepository.findFirstByTenantIdAndPlatformUserId(tenantId, storageUserId);
      return m == null ? null : toUserMapping(m);
   }

   @Override
   public PlatformType platform() {
      return PlatformType.AMAZON;
   }

   @Override
   public UserMapping getMappingByIdOrName(String tenantId, String vcdTenantId, String tenantName) {
      // Without a VCD tenant ID, the tenant is looked up by name among non-deleted tenants. No
      // match throws NotFoundException carrying the name.
      if (StringUtils.isBlank(vcdTenantId)) {
         vcdTenantId = tenantInfoRepository.findOneByNameAndDeletedFalse(tenantName)
            .map(TenantInfo::getId)
            .orElseThrow(() -> new NotFoundException("ERROR_NO_SUCH_TENANT", null, tenantName));
      }
      // The tenant's alias ID serves as the AWS account ID for the mapping lookup.
      String accountId = tenantAliasService.getTenantAliasId(vcdTenantId);
      return identifierHelper.getMappingByAccountId(accountId);
   }

   @Override
   public void addUserMapping(UserMapping mapping) {
      String accountId = mapping.getStorageTenantId();
      // The canonical ID comes from the account's admin user mapping, or stays null if the account
      // has none yet. The stored mapping also takes the current platform name and uses the storage
      // tenant ID as the account.
      PlatformUserMapping adminMapping = mappingRepository.findFirstByTenantIdAndUserName(
         accountId, identifierHelper.getAdminUserName(accountId));
      String canonicalId = (adminMapping == null) ? null : adminMapping.getPlatformCanonicalId();
      super.addUserMapping(new UserMapping(mapping.getTenantId(), mapping.getUserName(), mapping.getUserId(),
            ContextHolder.getPlatformName(), accountId, mapping.getStorageUserId(), canonicalId));
   }

   @Override
   protected String getUserIdentifier(TenantUser user) {
      // Tenant admins are identified by name, all other users by ID.
      if (AmazonUtil.isTenantAdmin(user.getName())) {
         return user.getName();
      }
      return user.getId();
   }
}
