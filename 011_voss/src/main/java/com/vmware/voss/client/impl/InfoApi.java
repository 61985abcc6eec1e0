package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.Information;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Platform information of the OSIS admin API; sent without credentials.
 */
public class InfoApi {
    private final ApiClient apiClient;

    public InfoApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/info: the platform's information; sent without credentials.
     */
    public Information getInfo() throws RestClientException {
        return apiClient.invokeAPI("/api/info", HttpMethod.GET,
                Collections.emptyMap(),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), false, new ParameterizedTypeReference<Information>() {
                });
    }
}
