/*
 * Mutable holder with only a no-argument constructor and a getter and setter per field. Nothing is
 * checked or defaulted, so any field not set stays null and must be filled before the object is
 * passed on.
 */
package com.vmware.voss.security;

import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * What S3AuthHeaderBuilder needs to sign an outgoing S3-style request.
 */
public class S3SignatureInfo {

    private HttpMethod method;

    private String uri;

    /**
     * Each name maps to an array of values, the same shape as a servlet request's parameter map,
     * so a name may carry several values.
     */
    private Map<String, String[]> parameterMap;

    /*
     * Body whose SHA-256 goes into x-amz-content-sha256
     */
    private String requestBody;

    /**
     * Only the access key is held; the secret used for signing is not part of this object.
     */
    private String accessKey;

    /*
     * Target endpoint; its host, without the scheme, becomes the signed Host header
     */
    private String endpoint;

    /**
     * Kept apart from endpoint, so the signing region is given explicitly.
     */
    private String region;

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    public void setParameterMap(Map<String, String[]> parameterMap) {
        this.parameterMap = parameterMap;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
