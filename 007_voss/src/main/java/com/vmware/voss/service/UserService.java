package com.vmware.voss.service;

import com.vmware.voss.model.Page;
import com.vmware.voss.model.StorageUserInfo;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.ListUsersOptions;

import java.util.List;

public interface UserService {
  /**
   * platformUsersOnly is a primitive boolean and cannot be null. Any further listing settings
   * travel in options.
   */
  Page<TenantUser> getUsers(
    String name,
    boolean platformUsersOnly,
    ListUsersOptions options);

  TenantUser getUser(String identityProvider, String userId);

  TenantUser getCurrentUser();

  String getCanonicalUserId(String tenantId, String userInput);

  List<StorageUserInfo> getAvailableStorageUsers(String tenantId);

  List<StorageUserInfo> getStorageUserMappings(String tenantId, String platform);

  /**
   * Update storage user mappings.
   *
   * @param tenantId  tenant ID
   * @param platform  platform
   * @param mappings  list of {@link StorageUserInfo mappings}
   * @return a list of {@link StorageUserInfo}
   */
  List<StorageUserInfo> updateStorageUserMappings(String tenantId, String platform, List<StorageUserInfo> mappings);

  /**
   * Takes platformRegions as one String, where updateStorageUserMappings takes a single platform.
   */
  List<StorageUserInfo> updateRegionStorageUserMappings(String tenantId, String platformRegions, List<StorageUserInfo> mappings);
}
