/*
 * Fetches the platform's anonymous user through the shared ApiClient: a GET on a fixed path with
 * no parameters or body, with the JSON reply read into OsisAnonymousUser.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.OsisAnonymousUser;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Anonymous user operations of the OSIS admin API.
 */
public class AnonymoususerApi {
    /**
     * Shared executor that performs the request; set once by the constructor.
     */
    private final ApiClient apiClient;

    public AnonymoususerApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/anonymous-user: the platform's anonymous user.
     */
    public OsisAnonymousUser getAnonymousUser() throws RestClientException {
        // The anonymous ParameterizedTypeReference subclass keeps the generic target type at
        // runtime, so the reply is converted to OsisAnonymousUser.
        return apiClient.invokeAPI("/api/v1/anonymous-user", HttpMethod.GET,
                Collections.emptyMap(),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisAnonymousUser>() {
                });
    }
}
