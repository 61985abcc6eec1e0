/*
 * Clears the global user, credential and vCloud-token user caches, then removes three
 * mapping-cache entries per given mapping: by user id, by canonical id within the tenant, and by
 * canonical id alone. With an empty list only the global clears happen.
 */
package com.vmware.voss.job;

import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.PlatformUserMapping;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GlobalUserCacheCleaner {

    public void execute(List<PlatformUserMapping> platformUserMappings) {
        OssCaches.getInstance().removeAllUsersByVCloudTokens();
        OssCaches.getInstance().removeAllUserCredentials();
        OssCaches.getInstance().removeAllUsers();
        platformUserMappings.forEach(m -> {
            OssCaches.getInstance().removeUserMappingByUserId(m.getTenantId(), m.getUserId(),
                    m.getPlatform(), m.getUserName());
            OssCaches.getInstance().removeUserMappingByCanonicalIdBasedOnTenant(m.getTenantId(),
                    m.getPlatformCanonicalId(), m.getPlatform());
            OssCaches.getInstance().removeUserMappingByCanonicalId(m.getPlatformCanonicalId(),
                    m.getPlatform());
        });
    }
}
