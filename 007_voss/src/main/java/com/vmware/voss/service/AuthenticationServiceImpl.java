/*
 * Reads the current user from the Spring Security context and derives role, tenant, storage tenant
 * and token from it. This implementation is active only on the listed platforms. An anonymous
 * authentication maps to an AnonymousUser built from the platform's anonymous id and name.
 * getCredential exchanges the user for a storage user through the platform's exchange bean, which
 * logs an active user's access key, and then builds the credential from both.
 */
package com.vmware.voss.service;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.AnonymousUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(
        platforms = {PlatformType.CLOUDIAN,PlatformType.ECS,PlatformType.OSIS},
        type = AuthenticationService.class)
public class AuthenticationServiceImpl implements AuthenticationService {

    @Autowired
    protected PlatformBeanFactory platformBeanFactory;

    @Autowired
    protected S3AccessKeyLogger s3AccessKeyLogger;

    @Autowired
    protected PlatformService platformService;

    // Returns null when no authentication is present. The methods below use the result without a
    // null check, so they need an authentication to exist.
    public TenantUser getCurrentUser() {
        Authentication auth = getAuthentication();
        if (auth == null) {
            return null;
        }

        // The principal of any non-anonymous token is cast to TenantUser. A principal of another
        // type fails here with ClassCastException.
        return auth instanceof AnonymousAuthenticationToken
                ? new AnonymousUser(
                            platformService.getAnonymousId(),
                            platformService.getAnonymousName(
                        )
                ) : (TenantUser)auth.getPrincipal();
    }

    public TenantUser.Role getCurrentUserRole() {
        return getCurrentUser().getRole();
    }

    public String getCurrentTenantId() {
        // A user without a tenant yields null instead of failing.
        return getCurrentUser().getTenant() == null ? null : getCurrentUser().getTenant().getId();
    }

    public String getCurrentStorageTenant() {
        return getCurrentUser().getStorageTenantId();
    }

    public Tenant.TenantSource getCurrentTenantSource() {
        return getCurrentUser().getTenant() == null ? null : getCurrentUser().getTenant().getSource();
    }


    public StorageUserCredential getCredential() {
        final TenantUser currentUser = getCurrentUser();

        // When the exchanged storage user is active, the exchanger passes its access key to
        // S3AccessKeyLogger for access-time tracking.
        StorageUser storageUser = new StorageUserExchanger(userExchangeService(), currentUser, s3AccessKeyLogger).get();

        return new CredentialBuilder(currentUser, storageUser).build();
    }


    public Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    public AuthContext getToken() {
        return getCurrentUser().getAuthContext();
    }

    public UserExchangeService userExchangeService() {
        // Looks up the UserExchangeService bean for the current platform on every call.
        return platformBeanFactory.getPlatformBean(UserExchangeService.class);
    }

    public boolean shouldMockCredential() {
        throw new NotImplementedException();
    }
}
