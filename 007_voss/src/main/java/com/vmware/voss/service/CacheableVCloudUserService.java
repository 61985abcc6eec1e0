package com.vmware.voss.service;

import com.vmware.voss.model.TenantUser;

/**
 * Two vCloud user lookups: one by user and tenant names, one by user and access token.
 */
public interface CacheableVCloudUserService {

    /**
     * Get vCloud user by user name and tenant name
     */
    TenantUser getVcloudUser(String userName, String tenantName);

    /**
     * Get vCloud user for the given user and access token
     */
    TenantUser getVcloudUser(TenantUser vcloudCloudUser, String accessToken);
}
