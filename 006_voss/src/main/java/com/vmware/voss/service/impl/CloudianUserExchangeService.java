/*
 * Cloudian implementation of user exchange. exchange delegates to the inherited
 * getOrCreatePlatformTenantUser and caches the StorageUser it returns. getMappingByStorageUserId
 * looks up a stored platform user mapping by tenant and platform user id.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.UserExchangeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = UserExchangeService.class)
public class CloudianUserExchangeService extends UserExchangeServiceBase {
    private static final Logger logger = LoggerFactory.getLogger(CloudianUserExchangeService.class);
	
	/**
	 * The cache key joins storage tenant, tenant user id, storage user id and paired access key,
	 * so a change in any of them creates a fresh entry. sync makes concurrent callers with the
	 * same key wait for one computation.
	 */
	@Override
    @Cacheable(cacheNames = "userExchangeCache", key = "'CLOUDIAN/' + #tenantUser.storageTenantId + '/' + #tenantUser.id + '/' + #tenantUser.storageUserId + '/' + #tenantUser.pairedAccessKey", sync = true)
    public StorageUser exchange(TenantUser tenantUser) {
        return getOrCreatePlatformTenantUser(tenantUser);
    }
    
    @Override
    public UserMapping getMappingByStorageUserId(String tenantId, String storageUserId) {
        PlatformUserMapping m = mappingRepository.findFirstByTenantIdAndPlatformUserId(tenantId, storageUserId);
        // Returns null when no mapping exists; otherwise it converts the first match.
        return m == null ? null : toUserMapping(m);
    }

    @Override
    public PlatformType platform() {
        return PlatformType.CLOUDIAN;
    }

	@Override
	protected Logger logger() {
		return logger;
	}
}
