package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.OsisUsage;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Usage operations of the OSIS admin API.
 */
public class UsageApi {
    private final ApiClient apiClient;

    public UsageApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/usage: usage of a user (both ids), a tenant (tenant id only) or the whole platform (neither).
     */
    public OsisUsage getUsage(String tenantId, String userId) throws RestClientException {
        return apiClient.invokeAPI("/api/v1/usage", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("tenant_id", tenantId, "user_id", userId),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisUsage>() {
                });
    }
}
