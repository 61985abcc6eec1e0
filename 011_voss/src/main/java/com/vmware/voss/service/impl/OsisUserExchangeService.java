/*
 * Resolves a signed-in tenant user to its user on the OSIS storage platform and keeps the local
 * user-mapping table in step with it. The cached exchange method looks the user up through the
 * platform service, creates or re-enables it, issues S3 credentials where allowed, then records a
 * mapping row. Mapping lookups and removals go through the repository or shared helpers of the
 * base class, filtered by the current platform name taken from the context holder.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.UserExchangeService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = UserExchangeService.class)
public class OsisUserExchangeService extends UserExchangeServiceBase {

   private static final Logger logger = LoggerFactory.getLogger(OsisUserExchangeService.class);

   @Autowired
   private PlatformService platformService;
   @Autowired
   AppEnv appEnv;

   /**
    * The cache key combines storage tenant id, tenant user id and storage user id, so a user whose
    * storage user id changes gets a fresh entry; sync=true makes concurrent callers with the same
    * key wait for one computation instead of each calling the platform.
    */
   @Cacheable(cacheNames = "userExchangeCache",
         key = "'OSIS/' + #tenantUser.storageTenantId + '/' + #tenantUser.id + '/' + #tenantUser.storageUserId",
         sync = true)
   @Override
   public StorageUser exchange(final TenantUser tenantUser) {
      StorageUser storageUser = platformService.getUser(tenantUser);
      // A remote user with no platform user is not created here and gets null; a local user
      // without one is created; an existing platform user is re-enabled on each uncached exchange.
      if (storageUser == null && tenantUser.isRemote()) {
         return null;
      } else if (storageUser == null && !tenantUser.isRemote()) {
         storageUser = platformService.createUser(tenantUser);
      } else {
         platformService.enableUser(tenantUser);
      }
      // A user signed in before its storage user existed has no storage user id yet: OSIS gives it
      if (tenantUser.getStorageUserId() == null) {
         tenantUser.setStorageUserId(storageUser.getPlatformUserId());
      }

      // Only reached with a platform user: clears stale mappings for the tenant first, so the
      // mapping added below replaces rather than duplicates them.
      if (storageUser != null) {
         cleanUserMapping(tenantUser, storageUser.getTenantId());
         try {
            // The system job context is set only around credential creation and cleared in
            // finally, so it cannot leak to later work on this thread even if credential creation
            // throws.
            ContextHolder.setSystemJobContext();
            // Inactive users and calls running under the system sync context get a mapping but no
            // S3 credential.
            if (tenantUser.isActive() && !ContextHolder.isSystemSyncContext()) {
               setUserS3Credential(tenantUser, storageUser);
            }
         } finally {
            ContextHolder.clearSystemJobContext();
         }

         // save user mapping after credential is created
         final UserMapping userMapping = new UserMapping(
               storageUser.getTenantId(), tenantUser.getName(),

               tenantUser.getId(), ContextHolder.getPlatformName(),
               storageUser.getPlatformTenantId(), storageUser.getPlatformUserId(),

               storageUser.getCanonicalUserId());

         addUserMapping(userMapping);
      }

      return storageUser;
   }

   @Override
   protected Logger logger() {
      return logger;
   }

   @Override
   public UserMapping getMappingByIdOrName(final String tenantId, final String userId, final String userName) {
      return getMappingByUserId(tenantId, userId, userName);
   }

   /**
    * Runs as one transaction, so the deletes for every user id in the list are applied together.
    */
   @Transactional
   @Override
   public void removeUserMappings(final List<String> userIds) {
      // A null or empty list does nothing; for each user id only mappings of the current platform
      // are deleted, so mappings held for other platforms stay.
      if (CollectionUtils.isNotEmpty(userIds)) {
         userIds.stream().forEach(userId -> {
            final List<PlatformUserMapping> pum =
                  mappingRepository.findByUserIdAndPlatform(userId, ContextHolder.getPlatformName());
            if (CollectionUtils.isNotEmpty(pum)) {
               pum.stream().forEach(p -> mappingRepository.delete(p));
            }
         });
      }
   }

   /**
    * OSIS keeps no legacy storage users, so the call is accepted and ignored.
    */
   @Override
   public void addLegacyStorageUser(String tenantId, String primaryUserId, String userId, String canonicalId) {
      // nothing to do
   }

   @Override
   public UserMapping getMappingByStorageUserId(String tenantId, String storageUserId) {
      // Takes the first matching row, so if several mappings share a tenant and platform user id,
      // only one is returned; no row gives null.
      PlatformUserMapping m =  mappingRepository.findFirstByTenantIdAndPlatformUserId(tenantId, storageUserId);
      return m == null ? null : toUserMapping(m);
   }

   @Override
   public UserMapping getMappingByTenantIdAndPlatformCanonicalId(String tenantId, String canonicalUserId) {
      return getMappingByCanonicalId(tenantId, canonicalUserId);
   }

   @Override
   public UserMapping getMappingByPlatformCanonicalId(String platformCanonicalId, String tenantId) {
      // For an IAM platform the base class lookup is used; otherwise the lookup is by canonical
      // id, with the two arguments passed in the opposite order to this method's signature.
      return platformService.isIam()
            ? super.getMappingByPlatformCanonicalId(platformCanonicalId, tenantId)
            : getMappingByCanonicalId(tenantId, platformCanonicalId);
   }

   @Override
   public boolean isBucketLoggingUser(String userId) {
      // Asks the platform bean resolved by the factory at call time rather than the injected
      // platform service field.
      return platformBeanFactory
            .getPlatformBean(PlatformService.class)
            .isBucketLoggingUser(userId);
   }

   @Override
   public PlatformType platform() {
      return PlatformType.OSIS;
   }
}
