/*
 * Adapts the shared platform service to Amazon, where storage tenant IDs can be account IDs and
 * storage user IDs come from IAM usernames. createUser resolves the storage tenant and user IDs
 * through the lookups overridden here, asks the admin client to create the user, and then stamps
 * the local tenant ID on the result. getStorageTenantId falls back to the account ID in the
 * tenant's onboarding timeline when the inherited lookup only echoes back a tenant ID that is not
 * an AWS account. User IDs double as usernames, so several overrides just return the ID.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;
import com.vmware.voss.util.AmazonUtil;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The AWS service implementation.
 */
@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = PlatformService.class)
public class AmazonPlatformService extends PlatformServiceImpl implements PlatformService {

   @Autowired
   AmazonPlatformIdentifierHelper identifierHelper;

   @Override
   public StorageUser createUser(@NotNull TenantUser tenantUser) {
      // The local tenant ID feeds the storage tenant lookup, which may swap it for an account ID.
      String tenantId = tenantUser.getTenant().getId();
      String storageTenantId = getStorageTenantId(Tenant.fromId(tenantId));
      String storageUserId = getStorageUserId(tenantUser);
      StorageUser storageUser = getAdminClient().createUser(
            StorageUser.fromUser(tenantUser), storageTenantId, storageUserId);
      // Overwrites the tenant ID on the created user with the local tenant ID rather than the
      // storage tenant ID.
      afterSetForStorageUser(storageUser, tenantUser);
      return storageUser;
   }

   @Override
   protected void afterSetForStorageUser(StorageUser storageUser, TenantUser tenantUser) {
      storageUser.setTenantId(tenantUser.getTenant().getId());
   }

   @Override
   public String getStorageUserId(TenantUser tenantUser) {
      String username = tenantUser.getName();
      // This is checked first: the all-users name maps to the admin client's shared all-users
      // identifier, whatever ID the user carries.
      if (getAdminClient().isAllUsers(username)) {
         return getAdminClient().getAllUsers();
      }

      // An ID already on the user is used as is, before any IAM name is derived.
      if (StringUtils.isNotBlank(tenantUser.getId())) {
         return tenantUser.getId();
      }

      String tenantId = tenantUser.getTenant().getId();
      String amazonIamUsername = identifierHelper.getTenantUserIAMName(tenantId, username);
      // Without an IAM name for this tenant and username there is no storage user ID, so null is
      // returned instead of an alias.
      if (StringUtils.isBlank(amazonIamUsername)) {
         return null;
      }
      return getUserAlias(ContextHolder.getPlatformName(), tenantId, amazonIamUsername);
   }

   /**
    * In Amazon, the generated user id and user name is the same.
    *
    * @param platform
    *           the platform.
    * @param tenantId
    *           the tenant ID.
    * @param userId
    *           the user id.
    * @return the same value as the user ID.
    */
   @Override
   protected String generateStorageUserId(String platform, String tenantId, String userId) {
      return userId;
   }

   @Override
   public String getStorageTenantId(Tenant tenant) {
      String tenantId = tenant.getId();
      // Example: for tenant "t1", if the inherited lookup returns "t1" and "t1" is not an AWS
      // account, the timeline's account ID is returned, or null if the timeline has none; any
      // other inherited result is returned unchanged.
      String accountId = super.getStorageTenantId(tenant);

      return (accountId.equals(tenantId) && !AmazonUtil.isAwsAccount(tenantId))
            ? getTimelineId(tenantId) : accountId;
   }

   /**
    * Returns the ID of the given user as the remote user ID.
    *
    * @param user
    *           user to login.
    * @param remoteTenantId
    *           the tenant id from service layer.
    * @return user id of login user.
    */
   @Override
   public String getRemoteUserId(TenantUser user, String remoteTenantId) {
      return user.getId();
   }

   @Override
   public boolean skipUserValidation(String remoteStorageTenantId, String localTenantId) {
      // Blank IDs on either side never skip validation.
      if (StringUtils.isBlank(remoteStorageTenantId) || StringUtils.isBlank(localTenantId)) {
         return false;
      }
      String aliasId = getStorageTenantId(Tenant.fromId(localTenantId));
      // Validation is skipped only when the local tenant resolves to the same storage tenant ID as
      // the remote one.
      return StringUtils.isNotBlank(aliasId) && aliasId.equals(remoteStorageTenantId);
   }

   private String getTimelineId(String tenantId) {
      TenantOnboardTimeline timeline = timelineService.getTimeline(tenantId);
      // A blank account ID is turned into null, so callers only ever see a real account ID or
      // null.
      return (timeline != null && !StringUtils.isBlank(timeline.getAccountId()))
                  ? timeline.getAccountId() : null;
   }

   @Override
   public String getUsername(String userId, String username) {
      // The username argument is ignored because the ID is also the name.
      return userId;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.voss.service.impl.PlatformServiceImpl#isIam()
    */
   @Override
   public boolean isIam() {
      return true;
   }

}
