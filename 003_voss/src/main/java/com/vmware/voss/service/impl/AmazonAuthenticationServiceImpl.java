/*
 * Amazon-platform authentication service. A remote, active user who is not yet on storage gets a
 * temporary mock credential built from the local tenant id, tenant id and user name. Every other
 * user gets the inherited credential.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.AuthenticationService;
import com.vmware.voss.service.AuthenticationServiceImpl;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = AuthenticationService.class)
public class AmazonAuthenticationServiceImpl extends AuthenticationServiceImpl implements AuthenticationService {

    /**
     * Returns a temporary mock credential for a remote, active user that does not exist on the storage yet;
     * otherwise the regular credential.
     */
    @Override
    public StorageUserCredential getCredential() {
        if (shouldMockCredential()) {
            final TenantUser user = getCurrentUser();
            return StorageUserCredential.mockCredentialWithTemp(user.getLocalTenantId(), user.getTenant().getId(), user.getName());
        }
        return super.getCredential();
    }

    /**
     * True only when all three flags hold; a null current user would throw here, since the flags
     * are read without a check.
     */
    public boolean shouldMockCredential() {
        final TenantUser user = getCurrentUser();
        return user.isRemote() && user.isActive() && !user.isExistedOnStorage();
    }
}
