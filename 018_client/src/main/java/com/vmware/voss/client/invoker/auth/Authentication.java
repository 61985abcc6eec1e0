package com.vmware.voss.client.invoker.auth;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Implementations add credentials by changing the passed maps and headers in place; nothing is
 * returned.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams Query parameters.
     * @param headerParams Header parameters.
     * @param cookieParams Cookie parameters.
     */
    void applyToParams(MultiValueMap<String, String> queryParams, HttpHeaders headerParams, MultiValueMap<String, String> cookieParams);
}
