package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.PageOfBucketMeta;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Bucket list operations of the OSIS admin API.
 */
public class BucketlistApi {
    private final ApiClient apiClient;

    public BucketlistApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/bucket-list: one page of the tenant's buckets, each with its owner's user id.
     */
    public PageOfBucketMeta getBucketList(String tenantId, Long offset, Long limit) throws RestClientException {
        return apiClient.invokeAPI("/api/v1/bucket-list", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("tenant_id", tenantId, "offset", offset, "limit", limit),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfBucketMeta>() {
                });
    }
}
