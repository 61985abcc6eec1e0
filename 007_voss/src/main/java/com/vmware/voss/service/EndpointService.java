/*
 * Contract for the user and tenant endpoint. It lists and looks up users and tenants given an
 * AuthContext, and logs in with a user name and password to get a TenantUser.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.param.PageOptions;

/**
 * Wrapper service to provide unified model for tenant/users
 */
public interface EndpointService {

    /**
     * ListUsersOptions adds, on top of paging, whether roles are included.
     */
    Page<TenantUser> listUsers(AuthContext authHeader, ListUsersOptions options);

    TenantUser login(String userName, String password);

    TenantUser getUserByToken(AuthContext authContext);

    TenantUser getUserByName(AuthContext authContext, String userName);

    Page<Tenant> listTenants(AuthContext authHeader, PageOptions options);

    Tenant getTenantById(AuthContext authHeader, String tenantId);

}
