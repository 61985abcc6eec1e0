/*
 * Maps the S3 credential endpoints of the OSIS admin API onto methods that each make one
 * ApiClient.invokeAPI call. Each call passes a path template, a map that fills its {placeholders},
 * a map of query values, an optional body, the accepted types, the flag that the unauthenticated
 * calls set to false, and a type reference that picks the Java type of the reply. Credentials are
 * reached two ways: nested under a tenant and user, or directly by access key with tenant and user
 * as query values. Only the shared ApiClient is held, so calls need no set order.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.OsisS3Credential;
import com.vmware.voss.client.model.PageOfS3Credentials;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * S3 credential operations of the OSIS admin API.
 */
public class S3credentialApi {
    /**
     * Shared executor for every request of this class; set once in the constructor.
     */
    private final ApiClient apiClient;

    public S3credentialApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/tenants/{tenantId}/users/{userId}/s3credentials: one page of the user's credentials.
     */
    public PageOfS3Credentials listCredentials(String tenantId, String userId, Long offset, Long limit) throws RestClientException {
        // The path map keys must spell the placeholders exactly, tenantId and userId, while offset
        // and limit go as query values that choose the page.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users/{userId}/s3credentials", HttpMethod.GET,
                ApiClient.paramMap("tenantId", tenantId, "userId", userId),
                ApiClient.paramMap("offset", offset, "limit", limit),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfS3Credentials>() {
                });
    }

    /**
     * GET /api/v1/s3credentials/query: one page of the credentials matching the filter, e.g. "cd_tenant_id==t1;cd_user_id==u1".
     */
    public PageOfS3Credentials queryCredentials(Long offset, Long limit, String filter) throws RestClientException {
        // No path parameters; the filter travels as a query value next to the paging values, and
        // its clauses joined by ';' are written by the caller.
        return apiClient.invokeAPI("/api/v1/s3credentials/query", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("offset", offset, "limit", limit, "filter", filter),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfS3Credentials>() {
                });
    }

    /**
     * POST /api/v1/tenants/{tenantId}/users/{userId}/s3credentials: creates a credential for the user.
     */
    public OsisS3Credential createCredential(String tenantId, String userId) throws RestClientException {
        // POST with a null body: the tenant and user in the path alone name the owner, and the
        // created credential comes back as the reply.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users/{userId}/s3credentials", HttpMethod.POST,
                ApiClient.paramMap("tenantId", tenantId, "userId", userId),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisS3Credential>() {
                });
    }

    /**
     * GET /api/v1/s3credentials/{accessKey}: the credential with the access key; tenant and user ids are optional.
     */
    public OsisS3Credential getCredential(String accessKey, String tenantId, String userId) throws RestClientException {
        // The access key fills the path, while the tenant and user ids go as snake_case query
        // keys, tenant_id and user_id, unlike the camelCase placeholders of the nested paths.
        return apiClient.invokeAPI("/api/v1/s3credentials/{accessKey}", HttpMethod.GET,
                ApiClient.paramMap("accessKey", accessKey),
                ApiClient.paramMap("tenant_id", tenantId, "user_id", userId),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisS3Credential>() {
                });
    }

    /**
     * PATCH /api/v1/s3credentials/{accessKey}: sets the credential's status from the body's active flag.
     */
    public OsisS3Credential updateCredentialStatus(String accessKey, OsisS3Credential osisS3Credential, String tenantId, String userId) throws RestClientException {
        // Same path and query values as getCredential, with the given credential object sent as
        // the PATCH body.
        return apiClient.invokeAPI("/api/v1/s3credentials/{accessKey}", HttpMethod.PATCH,
                ApiClient.paramMap("accessKey", accessKey),
                ApiClient.paramMap("tenant_id", tenantId, "user_id", userId),
                osisS3Credential, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisS3Credential>() {
                });
    }

    /**
     * DELETE /api/v1/s3credentials/{accessKey}: deletes the credential.
     */
    public void deleteCredential(String accessKey, String tenantId, String userId) throws RestClientException {
        // The Void type reference means no reply body is read into an object, and the method
        // returns nothing.
        apiClient.invokeAPI("/api/v1/s3credentials/{accessKey}", HttpMethod.DELETE,
                ApiClient.paramMap("accessKey", accessKey),
                ApiClient.paramMap("tenant_id", tenantId, "user_id", userId),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<Void>() {
                });
    }
}
