/*
 * Maps the tenant endpoints of the OSIS admin API onto methods that each make one
 * ApiClient.invokeAPI call. List and query return a PageOfTenants, get, create and update return
 * one OsisTenant, and head and delete return nothing. Collection calls use /api/v1/tenants, and
 * single-tenant calls fill the {tenantId} placeholder from a one-entry path map. Only the shared
 * ApiClient is held, so calls need no set order.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.client.invoker.ApiClient;
import com.vmware.voss.client.model.OsisTenant;
import com.vmware.voss.client.model.PageOfTenants;

import java.util.Collections;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;

/**
 * Tenant operations of the OSIS admin API.
 */
public class TenantApi {
    /**
     * Shared executor for every request of this class; fixed at construction.
     */
    private final ApiClient apiClient;

    public TenantApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * GET /api/v1/tenants: one page of tenants.
     */
    public PageOfTenants listTenants(Long offset, Long limit) throws RestClientException {
        // No path parameters; offset and limit go as query values that choose the page.
        return apiClient.invokeAPI("/api/v1/tenants", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("offset", offset, "limit", limit),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfTenants>() {
                });
    }

    /**
     * GET /api/v1/tenants/query: one page of the tenants matching the filter, e.g. "cd_tenant_id==t1".
     */
    public PageOfTenants queryTenants(Long offset, Long limit, String filter) throws RestClientException {
        // Three query values are sent, the two paging values and the filter, and no path
        // parameters.
        return apiClient.invokeAPI("/api/v1/tenants/query", HttpMethod.GET,
                Collections.emptyMap(),
                ApiClient.paramMap("offset", offset, "limit", limit, "filter", filter),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<PageOfTenants>() {
                });
    }

    /**
     * GET /api/v1/tenants/{tenantId}: one tenant.
     */
    public OsisTenant getTenant(String tenantId) throws RestClientException {
        // The key "tenantId" must match the {tenantId} placeholder in the path template for the id
        // to be put in the path.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}", HttpMethod.GET,
                ApiClient.paramMap("tenantId", tenantId),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisTenant>() {
                });
    }

    /**
     * HEAD /api/v1/tenants/{tenantId}: succeeds only when the tenant exists.
     */
    public void headTenant(String tenantId) throws RestClientException {
        // Same path as getTenant but HEAD with a Void reply, so no tenant body is read and the
        // call's own outcome is the answer.
        apiClient.invokeAPI("/api/v1/tenants/{tenantId}", HttpMethod.HEAD,
                ApiClient.paramMap("tenantId", tenantId),
                Collections.emptyMap(),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<Void>() {
                });
    }

    /**
     * POST /api/v1/tenants: creates a tenant and returns it as created.
     */
    public OsisTenant createTenant(OsisTenant osisTenant) throws RestClientException {
        // The tenant is the request body, with no path or query parameters.
        return apiClient.invokeAPI("/api/v1/tenants", HttpMethod.POST,
                Collections.emptyMap(),
                Collections.emptyMap(),
                osisTenant, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisTenant>() {
                });
    }

    /**
     * PATCH /api/v1/tenants/{tenantId}: updates a tenant and returns it as updated.
     */
    public OsisTenant updateTenant(String tenantId, OsisTenant osisTenant) throws RestClientException {
        // The id picks the tenant through the path, and osisTenant is sent as the PATCH body.
        return apiClient.invokeAPI("/api/v1/tenants/{tenantId}", HttpMethod.PATCH,
                ApiClient.paramMap("tenantId", tenantId),
                Collections.emptyMap(),
                osisTenant, ApiClient.acceptJson(), true, new ParameterizedTypeReference<OsisTenant>() {
                });
    }

    /**
     * DELETE /api/v1/tenants/{tenantId}: deletes a tenant, and its data too when purgeData is true.
     */
    public void deleteTenant(String tenantId, Boolean purgeData) throws RestClientException {
        // purge_data is the only query value, and the Void reference means no reply body is read.
        apiClient.invokeAPI("/api/v1/tenants/{tenantId}", HttpMethod.DELETE,
                ApiClient.paramMap("tenantId", tenantId),
                ApiClient.paramMap("purge_data", purgeData),
                null, ApiClient.acceptJson(), true, new ParameterizedTypeReference<Void>() {
                });
    }
}
