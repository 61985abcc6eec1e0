/*
 * Declares a single call that sends a request with a streamed body and returns the raw response as
 * a Resource.
 */
package com.vmware.voss.client;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Used to define method returns raw http client response.
 */
public interface HttpClientProxy {
    /**
     * The parameter map allows several values for each name.
     */
    ResponseEntity<Resource> crud(String url, HttpMethod method, Map<String, List<String>> filteredParams,
                                  InputStream inputStream);
}
