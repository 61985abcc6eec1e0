package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.OsisS3Capabilities;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * S3 capability operations of the OSIS admin API.
 */
public class S3capabilityApi {
    private final ApiClient apiClient;

    public S3capabilityApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/s3capabilities: the S3 APIs and the parts of them the platform leaves out.
     */
    public OsisS3Capabilities getS3Capabilities() throws RestClientException {
        return apiClient.invokeAPI("/api/v1/s3capabilities", HttpMethod.GET,
                Collections.emptyMap(),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisS3Capabilities>() {
                });
    }
}
