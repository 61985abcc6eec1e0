/*
 * Lists S3 subresource query parameters, each paired with an HTTP method, and every entry here is
 * PUT. Callers read the pair through getParam and getMethod to match an incoming request against
 * the list.
 */
package com.vmware.voss.s3.model;

import org.springframework.http.HttpMethod;

public enum MD5ValidationEndpoints {

    ACL("acl", HttpMethod.PUT),
    TAGGING("tagging", HttpMethod.PUT),
    ENCRYPTION("encryption", HttpMethod.PUT),
    CORS("cors", HttpMethod.PUT),
    LIFECYCLE("lifecycle", HttpMethod.PUT),
    VERSIONING("versioning", HttpMethod.PUT),
    REPLICATION("replication", HttpMethod.PUT),
    LOGGING("logging", HttpMethod.PUT),
    WEBSITE("website", HttpMethod.PUT),
    REQUEST_PAYMENT("requestPayment", HttpMethod.PUT),
    PUBLIC_ACCESS_BLOCK("publicAccessBlock", HttpMethod.PUT),
    /**
     * Parameter strings do not follow the constant names, for example OBJECT_LOCK gives
     * object-lock and REQUEST_PAYMENT gives requestPayment, so a lowercased name() is not the
     * parameter; use getParam.
     */
    OBJECT_LOCK("object-lock", HttpMethod.PUT),
    RETENTION("retention", HttpMethod.PUT),
    LEGAL_HOLD("legal-hold", HttpMethod.PUT)
    ;

    private String param;
    private HttpMethod method;

    MD5ValidationEndpoints(String param, HttpMethod method) {
        this.param = param;
        this.method = method;
    }

    public String getParam() {
        return param;
    }

    public HttpMethod getMethod() {return method;}
}
