/*
 * Maps tenant users to ECS storage users by delegating to the base class's get-or-create logic,
 * and caches the result per tenant user and storage user. It also looks up an existing platform
 * mapping from a tenant id and storage user id and converts it to a UserMapping.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.ObjectInfoRepository;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.util.IdUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(
    platforms = {PlatformType.ECS},
    type = UserExchangeService.class)
public class EcsUserExchangeService extends UserExchangeServiceBase {
  private static final Logger logger = LoggerFactory.getLogger(EcsUserExchangeService.class);

  @Autowired private TenantAliasService aliasService;
  @Autowired private ObjectInfoRepository objectInfoRepository;
  @Autowired private BucketInfoRepository bucketInfoRepository;

  // The cache key has the form "ECS/<tenant user id>/<storage user id>", e.g. "ECS/t1/u1";
  // sync=true makes concurrent misses on one key compute once, so get-or-create runs once per key
  // until the entry is evicted.
  @Cacheable(
      cacheNames = "userExchangeCache",
      key = "'ECS/' + #tenantUser.id + '/' + #tenantUser.storageUserId",
      sync = true)
  public StorageUser exchange(TenantUser tenantUser) {
    return getOrCreatePlatformTenantUser(tenantUser);
  }

  // Returns false for any id, so no user is treated as the bucket logging user on ECS.
  public boolean isBucketLoggingUser(String userId) {
    return false;
  }

  // Returns null when no mapping matches the combined id; otherwise returns the converted mapping.
  public UserMapping getMappingByStorageUserId(String tenantId, String storageUserId) {
    // Looks up the mapping by the canonical "storageUserId@tenantId" style combined id
    PlatformUserMapping m =
        helper.getPlatformUserMappingWithCanonicalId(
            IdUtils.userNameCombineByAt(tenantId, storageUserId), tenantId);
    return m == null ? null : toUserMapping(m);
  }

  public PlatformType platform() {
    return PlatformType.ECS;
  }

  protected Logger logger() {
    return logger;
  }
}
