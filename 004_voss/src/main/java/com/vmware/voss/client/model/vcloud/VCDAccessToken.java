package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the OAuth token endpoint (/oauth/provider/token) to a refresh_token grant. Only the
 * access token is kept; the other fields of the reply are ignored.
 */
public class VCDAccessToken {

    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
