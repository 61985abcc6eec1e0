package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;

/**
 * Groups the operations the OSIS spec marks as optional. No operation is sent through it yet; the
 * calls go through the per-resource APIs (TenantApi, UserApi, ...).
 */
public class OptionalApi {
    private final ApiClient apiClient;

    public OptionalApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }
}
