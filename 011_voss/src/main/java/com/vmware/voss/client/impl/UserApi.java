/*
 * Maps the user endpoints of the OSIS admin API onto methods that each make one
 * ApiClient.invokeAPI call with a path template, placeholder values, query values, an optional
 * body and a reply type. Most calls use /api/v1/tenants/{tenantId}/users, with /{userId} added to
 * reach one user. Two calls reach users without a tenant in the path: the filter query and the
 * lookup by canonical id. Pages come back as PageOfUsers and single users as OsisUser, while head
 * and delete return nothing. Only the shared ApiClient is held.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.OsisUser;
import com.vmware.voss.client.model.PageOfUsers;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * User operations of the OSIS admin API.
 */
public class UserApi {
    /**
     * Shared executor for every request of this class; set once in the constructor.
     */
    private final ApiClient apiClient;

    /**
     * Takes the ApiClient that every method of this class sends its request through.
     */
    public UserApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/tenants/{tenantId}/users: one page of the tenant's users.
     */
    public PageOfUsers listUsers(String tenantId, Long offset, Long limit) throws RestClientException {
        // The tenant fills the path placeholder, while offset and limit go as query values that
        // choose the page.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users", HttpMethod.GET,
                ApiClient.paramMap("tenantId", tenantId),
                ApiClient.paramMap("offset", offset, "limit", limit),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfUsers>() {
                });
    }

    /**
     * GET /api/v1/users/query: one page of the users matching the filter, e.g. "cd_tenant_id==t1;cd_user_id==u1".
     */
    public PageOfUsers queryUsers(Long offset, Long limit, String filter) throws RestClientException {
        // No path parameters; the filter travels as a query value next to the paging values, so
        // users of several tenants can match.
        return apiClient.invokeAPI("/api/v1/users/query", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("offset", offset, "limit", limit, "filter", filter),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfUsers>() {
                });
    }

    /**
     * GET /api/v1/tenants/{tenantId}/users/{userId}: one user of a tenant.
     */
    public OsisUser getUserWithId(String tenantId, String userId) throws RestClientException {
        // Both placeholder keys must match the path template exactly, tenantId and userId, for the
        // ids to be put in the path.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users/{userId}", HttpMethod.GET,
                ApiClient.paramMap("tenantId", tenantId, "userId", userId),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisUser>() {
                });
    }

    /**
     * GET /api/v1/users/{canonicalUserId}: the user with the canonical user id.
     */
    public OsisUser getUserWithCanonicalID(String canonicalUserId) throws RestClientException {
        // A lookup by canonical id alone, under /api/v1/users rather than under a tenant, so no
        // tenant id is needed.
        return apiClient.invokeAPI("/api/v1/users/{canonicalUserId}", HttpMethod.GET,
                ApiClient.paramMap("canonicalUserId", canonicalUserId),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisUser>() {
                });
    }

    /**
     * HEAD /api/v1/tenants/{tenantId}/users/{userId}: succeeds only when the user exists.
     */
    public void headUser(String tenantId, String userId) throws RestClientException {
        // Same path as getUserWithId but HEAD with a Void reply, so no user body is read.
        apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users/{userId}", HttpMethod.HEAD,
                ApiClient.paramMap("tenantId", tenantId, "userId", userId),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<Void>() {
                });
    }

    /**
     * POST /api/v1/tenants/{tenantId}/users: creates a user in the tenant and returns it as created.
     */
    public OsisUser createUser(String tenantId, OsisUser osisUser) throws RestClientException {
        // The tenant comes from the path, and osisUser is sent as the POST body; the reply is read
        // as the created OsisUser.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users", HttpMethod.POST,
                ApiClient.paramMap("tenantId", tenantId),
                Collections.emptyMap(),
                osisUser, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisUser>() {
                });
    }

    /**
     * PATCH /api/v1/tenants/{tenantId}/users/{userId}: sets the user's status from the body's active flag.
     */
    public OsisUser updateUserStatus(String tenantId, String userId, OsisUser osisUser) throws RestClientException {
        // Same path as getUserWithId, with the given user object sent as the PATCH body and the
        // reply read as OsisUser.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users/{userId}", HttpMethod.PATCH,
                ApiClient.paramMap("tenantId", tenantId, "userId", userId),
                Collections.emptyMap(),
                osisUser, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisUser>() {
                });
    }

    /**
     * DELETE /api/v1/tenants/{tenantId}/users/{userId}: deletes a user, and its data too when purgeData is true.
     */
    public void deleteUser(String tenantId, String userId, Boolean purgeData) throws RestClientException {
        // purge_data is the only query value, and the Void reference means no reply body is read.
        apiClient.invokeAPI("/api/v1/tenants/{tenantId}/users/{userId}", HttpMethod.DELETE,
                ApiClient.paramMap("tenantId", tenantId, "userId", userId),
                ApiClient.paramMap("purge_data", purgeData),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<Void>() {
                });
    }
}
