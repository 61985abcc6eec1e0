package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.RefreshRequest;
import com.vmware.voss.client.model.TokenResponse;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Token operations of the OSIS admin API.
 */
public class TokenApi {
    private final ApiClient apiClient;

    public TokenApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * POST /api/v1/token/refresh: trades a refresh token for a new access token. Sent without
     * credentials: the refresh token in the body is the credential, and a stale access token sent
     * along would only get the call rejected.
     */
    public TokenResponse refreshToken(RefreshRequest refreshRequest) throws RestClientException {
        return apiClient.invokeAPI("/api/v1/token/refresh", HttpMethod.POST,
                Collections.emptyMap(),
                Collections.emptyMap(),
                refreshRequest, ApiClient.acceptJson(), false, new ParameterizedTypeReference<TokenResponse>() {
                });
    }
}
