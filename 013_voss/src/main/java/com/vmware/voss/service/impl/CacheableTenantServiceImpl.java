/*
 * Caches tenant lookups in "tenantCache", keyed by tenant id. With sync set, concurrent misses for
 * the same id trigger a single load while the other callers wait. Loads sync the tenant only when
 * needed.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.model.Tenant;
import com.vmware.voss.service.CacheableTenantService;
import com.vmware.voss.service.TenantService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class CacheableTenantServiceImpl implements CacheableTenantService {

    @Autowired
    TenantService tenantService;

    @Override
    @Cacheable(cacheNames = "tenantCache", key = "#tenantId", sync = true)
    public Tenant getCachedTenant(String tenantId) {
        return tenantService.getTenant(tenantId, TenantService.TenantSyncOption.ON_NEED, false);
    }

}
