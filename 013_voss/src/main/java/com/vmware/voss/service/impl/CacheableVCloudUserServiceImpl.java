/*
 * Looks up vCloud users by name, either under an admin session pointed at a given tenant or under
 * the current user's own auth context.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.CacheableVCloudUserService;
import com.vmware.voss.service.VCloudService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheableVCloudUserServiceImpl implements CacheableVCloudUserService {

    @Autowired
    VCloudService vCloudService;

    @Autowired
    VCloudAdminClient vCloudAdminClient;

    @Override
    public TenantUser getVcloudUser(String tenantId, String username) {
        AuthContext authContext = vCloudAdminClient.getAdminSession();
        // The returned admin context's orgId is overwritten with the tenant id so that the name
        // lookup runs within that tenant.
        authContext.orgId = tenantId;
        return vCloudService.getUserByName(authContext, username);
    }

    @Override
    public TenantUser getVcloudUser(TenantUser currentUser, String username) {
        // Uses the caller's own session, so results follow that user's access rather than admin
        // rights.
        return vCloudService.getUserByName(currentUser.getAuthContext(), username);
    }

}
