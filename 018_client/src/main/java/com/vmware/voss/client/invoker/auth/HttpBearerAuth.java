package com.vmware.voss.client.invoker.auth;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Sends the access token as "Authorization: Bearer &lt;token&gt;". Nothing is added while no token is
 * set.
 */
public class HttpBearerAuth implements Authentication {
    private String bearerToken;

    public String getBearerToken() {
        return bearerToken;
    }

    public void setBearerToken(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    @Override
    public void applyToParams(MultiValueMap<String, String> queryParams, HttpHeaders headerParams, MultiValueMap<String, String> cookieParams) {
        if (bearerToken == null) {
            return;
        }
        headerParams.setBearerAuth(bearerToken);
    }
}
