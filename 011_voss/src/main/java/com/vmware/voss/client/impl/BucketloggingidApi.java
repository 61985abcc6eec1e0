/*
 * Fetches the id used for bucket logging through the shared ApiClient, as a GET with no parameters
 * or body whose reply is returned as a plain String.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;

/**
 * Bucket logging operations of the OSIS admin API.
 */
public class BucketloggingidApi {
    /**
     * Shared executor that performs the request; fixed at construction.
     */
    private final ApiClient apiClient;

    public BucketloggingidApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/bucket-logging-id: id of the platform user that delivers bucket logs.
     */
    public String getBucketLoggingId() throws RestClientException {
        // The Accept list names text/plain as well as JSON, unlike the JSON-only calls, because
        // the reply is read into a bare String rather than a model object.
        return apiClient.invokeAPI("/api/v1/bucket-logging-id", HttpMethod.GET,
                Collections.emptyMap(),
                Collections.emptyMap(),
                null, Arrays.asList(MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON), true, new ParameterizedTypeReference<String>() {
                });
    }
}
