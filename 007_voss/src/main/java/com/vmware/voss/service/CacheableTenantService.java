package com.vmware.voss.service;

import com.vmware.voss.model.Tenant;

/**
 * Single-method interface for fetching a tenant by id.
 */
public interface CacheableTenantService {

    /**
     * Fetch the tenant by id
     */
    Tenant getCachedTenant(String tenantId);
}
