package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;

/**
 * Groups the operations the OSIS spec marks as required. No operation is sent through it yet; the
 * calls go through the per-resource APIs (TenantApi, UserApi, ...).
 */
public class RequiredApi {
    private final ApiClient apiClient;

    public RequiredApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }
}
