/*
 * Base for services that need the caller's identity. It injects shared platform beans and forwards
 * each user, tenant, credential and token query to AuthenticationService. Site id and site name
 * are the only values it reads itself, from the current user.
 */
package com.vmware.voss.service;

import com.vmware.voss.AppEnv;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class ServiceBase {

    @Autowired
    protected PlatformBeanFactory platformBeanFactory;

    @Autowired
    protected UserKeyInfoRepository userKeyInfoRepository;

    @Autowired
    protected S3AccessKeyLogger s3AccessKeyLogger;

    @Autowired
    protected PlatformService platformService;

    @Autowired
    protected AppEnv appEnv;

    /**
     * The field is private, so subclasses reach it only through the delegating methods below.
     */
    @Autowired
    private AuthenticationService authenticationService;

    protected TenantUser getCurrentUser() {
        return authenticationService.getCurrentUser();
    }

    protected TenantUser.Role getCurrentUserRole() {
        return authenticationService.getCurrentUserRole();
    }


    protected String getCurrentTenantId() {
        return authenticationService.getCurrentTenantId();
    }

    protected String getCurrentStorageTenant(){
        return authenticationService.getCurrentStorageTenant();
    }

    protected Tenant.TenantSource getCurrentTenantSource() {
        return authenticationService.getCurrentTenantSource();
    }

    /**
     * Site id and name come straight from the current user's site with no null checks. A missing
     * user or site throws NullPointerException.
     */
    protected String getCurrentSiteId() {
        return getCurrentUser().getSite().getId();
    }

    protected String getCurrentSiteName() {
        return getCurrentUser().getSite().getName();
    }


    /**
     * Each call goes back to AuthenticationService. With the shown implementation, that exchanges
     * the user again and logs an active access key again.
     */
    protected StorageUserCredential getCredential() {
        return authenticationService.getCredential();
    }

    protected Authentication getAuthentication() {
        return authenticationService.getAuthentication();
    }

    protected AuthContext getToken() {
        return authenticationService.getToken();
    }

    protected UserExchangeService userExchangeService() {
        return authenticationService.userExchangeService();
    }

    protected boolean shouldMockCredential() {
        return authenticationService.shouldMockCredential();
    }
}
