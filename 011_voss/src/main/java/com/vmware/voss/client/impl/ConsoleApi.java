package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;

/**
 * Management console operations of the OSIS admin API.
 */
public class ConsoleApi {
    private final ApiClient apiClient;

    public ConsoleApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/console: URL of the tenant's console, or of the provider's console when tenantId is null, in the
     * given language when one is given.
     */
    public String getConsole(String tenantId, String lang) throws RestClientException {
        return apiClient.invokeAPI("/api/v1/console", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("tenant_id", tenantId, "lang", lang),
                null, Arrays.asList(MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON), true, new ParameterizedTypeReference<String>() {
                });
    }
}
