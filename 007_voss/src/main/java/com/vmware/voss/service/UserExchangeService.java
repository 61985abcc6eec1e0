/*
 * Turns a tenant user into a storage user and manages the mapping records behind that exchange.
 * Mappings are looked up within a tenant by platform user ID, ID or name, canonical ID, storage
 * user ID or platform canonical ID. They can also be added singly or in bulk, removed by ID,
 * listed per tenant or username, and cleaned per user or per storage.
 */
package com.vmware.voss.service;

import com.vmware.voss.PlatformAware;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;

import java.util.List;
import java.util.Set;

public interface UserExchangeService extends PlatformAware {
  StorageUser exchange(TenantUser tenantUser);

  UserMapping getMappingByUserId(String tenantId, String platform, String userId);

  UserMapping getMappingByCanonicalId(String tenantId, String userId);

  List<UserMapping> getMappingsByCanonicalIds(Set<String> canonicalUserIds, String tenantId);

  UserMapping getMappingByIdOrName(String tenantId, String platform, String userId);

  void addUserMapping(UserMapping userMapping);

  void removeUserMappings(List<String> ids);

  /**
   * Marked deprecated. Unlike addUserMapping, it takes the tenant, platform, username and
   * canonical ID as separate strings rather than a UserMapping.
   */
  @Deprecated
  void addLegacyStorageUser(String tenantId, String platform, String username, String canonicalUserId);

  UserMapping getMappingByStorageUserId(String tenantId, String storageUserId);

  UserMapping getMappingByTenantIdAndPlatformCanonicalId(String tenantId, String platformCanonicalId);

  UserMapping getMappingByPlatformCanonicalId(String tenantId, String platformCanonicalId);

  boolean isBucketLoggingUser(String bucketUserCanonicalId);

  void cleanUserMapping(TenantUser tenantUser, String tenantId);

  List<UserMapping> getUserMappingsByTenantId(String tenantId, boolean includeDuplicate);

  List<UserMapping> getUserMappingsByUsername(String tenantId, String username);

  /**
   * Adds many mappings in one call, and the isV1Task flag is passed through with them.
   */
  void addMappingsWithDefaultSetting(List<UserMapping> userMappings, boolean isV1Task);

  /**
   * The only cleaning method here that returns anything: a list of platform user mappings for the
   * given tenant and storage.
   */
  List<PlatformUserMapping> cleanCustomizedMappings(String tenantId, String storageId);
}
