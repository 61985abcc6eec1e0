/*
 * Contract for reading the current user from the security context, and the role, tenant, storage
 * tenant, credential and token derived from it. It also gives access to the user exchange service
 * for the current platform.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.springframework.security.core.Authentication;

public interface AuthenticationService {

    TenantUser getCurrentUser();

    TenantUser.Role getCurrentUserRole();



    String getCurrentTenantId();

    String getCurrentStorageTenant();

    Tenant.TenantSource getCurrentTenantSource();

    StorageUserCredential getCredential();

    Authentication getAuthentication();

    AuthContext getToken();

    UserExchangeService userExchangeService();

    boolean shouldMockCredential();
}
